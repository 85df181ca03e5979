/*
 * Runs an SMS-based purchase flow drawn over the game screen. tryChangeState opens a prompt for
 * unlocking or buying a photo unless that purchase no longer applies, and updateState turns a yes
 * or no key into paying or back to idle. updatePayment, called every frame, draws the current
 * dialog and, a few frames after paying starts, sends the SMS and applies the purchase through
 * gameScreen. freeAllowed and photoCount are saved through readState and writeState, which must
 * keep the same field order. paymentState values 100 and 101 only show the failure and rank
 * dialogs.
 */
package cylerex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPayment {

    private final String smsShortCode = String.valueOf(10664321);
    public static final byte stateTen = 10;
    public static final byte stateEleven = 11;
    public static final byte stateTwelve = 12;
    public static final byte stateThirteen = 13;
    public static final byte stateFourteen = 14;
    public static final byte stateFifteen = 15;
    public static final byte stateSixteen = 16;
    private final String serviceCode = "30";
    private final String payRecordKey = "payRecode";
    private String receipt = null;
    private String cachedReceipt = null;

    /**
     * Result codes: 0 sent, 1 SecurityException, 2 IOException, 0xFF any other exception; 0x81 is
     * set before each attempt.
     */
    byte sendResult = (byte) 0x81;
    DressingCanvas gameScreen;
    String statusMessage;
    String resultMessage;

    final String payCode = "PAY_CODE_PLACEHOLDER";
    final String [] messages =
    {
            "本游戏一次性收费1元，如果支付，请选“是”，稍候将会收到收费提示短信。",
            "拍照并存放到相簿，收费1元，拍满8张照片后，拍照功能将永久免费，",
    };



    int paymentState;

    int rank;
    int photoCount;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Starts true and turns false after a successful unlock purchase, after which tryChangeState
     * refuses stateUnlock.
     */
    boolean freeAllowed = true;
    int stage;
    Random random = new Random();
    boolean paying;
    int payTicks;
    String smsAddress;
    String lastMessage;
    String extraMessage;
    static final String[] failureReasons =
    {
            "原因可能如下:",
            "并非中国移动用户",
            "电话卡已经过期",
            "余额不足",
            "信号不足",
            "其它"
    };
    public SmsPayment(DressingCanvas gameScreen)
    {
        this.gameScreen = gameScreen;
    }

    /**
     * The connection is closed in finally whether the send succeeded or not, and the code stored
     * in sendResult is returned.
     */
    public byte sendSms(String payCode) {
        sendResult = (byte) 0x81;
        smsAddress = smsShortCode;
        MessageConnection conn = null;
        try {
            String addr = "sms://" + smsAddress;
            conn = (MessageConnection) Connector.open(addr);
            TextMessage txtmsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            txtmsg.setAddress(addr);
            txtmsg.setPayloadText(payCode);
            conn.send(txtmsg);
            sendResult = 0x00;

        } catch (SecurityException e) {
            sendResult = 1;
            System.out.println("SEND_USERCANCLE");
        } catch (IOException ex) {
            System.out.println("SEND_FAIL");
            ex.printStackTrace();
            sendResult = 2;
        } catch (Exception ex) {
            System.out.println("SEND_NOREC");
            sendResult = (byte)0xFF;
            ex.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return sendResult;
    }

    void readState(DataInputStream in)
    {
        try
        {
            freeAllowed = in.readBoolean();
            photoCount = in.readInt();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    void writeState(DataOutputStream out)
    {
        try
        {
            out.writeBoolean(freeAllowed);
            out.writeInt(photoCount);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    public static final byte stateIdle = 0;
    public static final byte stateError = -1;
    public static final byte stateUnlock = 1;
    public static final byte statePhoto = 2;

    /**
     * key true means yes. Dialog 100 goes idle on any key; a positive state starts paying on yes
     * and goes idle on no; it returns false when no dialog is open so the key can be handled
     * elsewhere.
     */
    boolean updateState(boolean key)
    {
        boolean handled = true;
        if (paymentState == 100)
        {
            paymentState = stateIdle;
        }
        else if (paymentState > 0)
        {
            if (key)
            {
                paying = true;
            }
            else
            {
                if (paymentState == statePhoto)
                {
                }
                paymentState = stateIdle;
            }
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    /**
     * Returns true and leaves the state unchanged when unlock is requested with freeAllowed false,
     * or a photo is requested with photoCount above 7, meaning 8 already taken; any other state is
     * accepted.
     */
    boolean tryChangeState(int state, int levelId)
    {
        boolean toast = false;
        if (state == stateUnlock)
        {
            if (!freeAllowed)
            {
                toast = true;
            }
        }
        else if (state==statePhoto)
        {
            if (photoCount > 7)
            {
                toast = true;
            }
        }
        if (!toast)
        {
            paymentState = state;
        }
        return toast;
    }
    void updatePayment(Graphics g)
    {
        g.setFont(font);
        if (paymentState > 0)
        {
            if (!paying)
            {
                if (paymentState == 100)
                {
                    drawDialog(g, "付费失败");
                }
                else if (paymentState == 101)
                {
                    drawDialog(g, "你当前的排名为" + rank);
                }
                else if (paymentState == statePhoto)
                    drawDialog(g, messages[paymentState - 1] + "已拍照" + photoCount + "次");
                else
                {
                    drawDialog(g, messages[paymentState - 1]);
                }
            }
        }
        // The paying dialog is drawn on every frame, and payTicks reaches 4 on the fourth frame,
        // when it passes 3; the blocking send then runs after the dialog has been shown.
        if (paying)
        {
            drawDialog(g, "付费中");
            payTicks++;
            if (payTicks > 3)
            {
                paying = false;
                payTicks = 0;
                byte smsStatus = sendSms(payCode);
                if (smsStatus != 0) // sms failed
                {
                    // Failure shows dialog 100 until updateState clears it on the next key.
                    paymentState = 100;
                }
                else // sms sent, apply the purchase
                {
                    switch (paymentState)
                    {
                        case stateUnlock:
                            freeAllowed = false;
                            gameScreen.writeSaveData();
                            gameScreen.startGame();
                            break;
                        case statePhoto:
                            photoCount++;
                            gameScreen.writeSaveData();
                            gameScreen.savePhoto();
                            gameScreen.confirmShoot = false;
                            break;
                        case 3:
                            // Returns early so that 101 stays set and the rank dialog remains,
                            // instead of being reset to idle below.
                            paymentState = 101;
                            rank = randomInt(20, 100);
                            return;
                        case 4:
                            stage = lastTime + 1;
                            gameScreen.writeSaveData();
                            break;
                    }
                    paymentState = stateIdle; // clear whatever status
                }
            }
        }
    }
    public int randomInt(int min, int max)
    {
        // For (20,100), nextInt % 81 lies in -80..80, abs gives 0..80, and adding 20 yields
        // 20..100 inclusive.
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }

    int lastTime;

    public void drawDialog(Graphics g, String message)
    {
        // Resets the clip to the full 240x320 screen so that an earlier clip cannot cut off the
        // dialog.
        g.setClip(0, 0, 240, 320);
        final int spacing = 2;
        // dialog occupies the bottom four text lines of the 240x320 screen
        int yBase = 320 - (font.getHeight() + spacing) * 4;
        int xBase = 10;
        g.setColor(0xFFFFFF);
        g.fillRect(0, yBase - 6, 240, 320 - yBase + 6);

        g.setColor(0x87764B);

        g.fillRect(1, yBase - 4, 240 - 2, 320 - yBase + 6);

        int maxLength = 240 - 20;
        g.setColor(0xFFFFFF);
        int top = yBase;
        int lastI = 0;
        // Characters are added from lastI until the chunk's width passes 220; that chunk,
        // including the character that pushed it past, is drawn centred in the 220-pixel area from
        // x 10, and the next line starts 2 pixels below. The remainder is drawn when i reaches the
        // second-to-last index.
        for (int i = 0; i < message.length() - 1; i++)
        {
            if (font.stringWidth(message.substring(lastI, i + 1)) > maxLength)
            {
                String toDraw = message.substring(lastI, i+1);
                g.drawString(toDraw, xBase +
                        (maxLength - font.stringWidth
                        (toDraw)) / 2, top,
                        Graphics.TOP | Graphics.LEFT);
                top += font.getHeight() + spacing;
                lastI = i + 1;
            }
            else if(i==message.length()-2)
            {
                String toDraw = message.substring(lastI);
                g.drawString(toDraw, xBase +
                        (maxLength - font.stringWidth
                        (toDraw)) / 2, top,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // The yes and no labels are drawn in the bottom corners for every dialog except the paying
        // one.
        if (!message.equals("付费中"))
        {
            g.drawString("是", 1, 320 -
                    g.getFont().getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            g.drawString("否",
                    240 -
                    g.getFont().stringWidth("否") -
                    1, 320 -
                    g.getFont().getHeight(),
                    Graphics.TOP | Graphics.LEFT);

        }
    }
}
