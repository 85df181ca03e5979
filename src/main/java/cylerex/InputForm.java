/*
 * Collects the phone number, name and email, prefilled from GameData. On OK it copies all three
 * fields back to GameData and then returns to the dressing canvas in full-screen mode, but only
 * when every field is non-empty; otherwise the form stays on screen. BACK returns to the canvas
 * without copying anything.
 */
package cylerex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class InputForm extends Form implements CommandListener {

    private MIDlet1 midlet;
    private DressingCanvas gameScreen;
    private TextField phoneField;
    private TextField nameField;
    private TextField emailField;

    public InputForm(MIDlet1 midlet, DressingCanvas gameScreen) {
        super("输入您的手机号");

        this.midlet = midlet;
        this.gameScreen = gameScreen;
        phoneField = new TextField("输入您的手机号",GameData.phoneNumber,50,TextField.NUMERIC);
        // The fields are created with capacity 50 and then limited to 15, 8 and 20 characters.
        phoneField.setMaxSize(15);
        nameField = new TextField("输入您的名字",GameData.userName,50,TextField.ANY);
        nameField.setMaxSize(8);
        emailField = new TextField("输入您的mail",GameData.email,50,TextField.ANY);
        emailField.setMaxSize(20);
        try {
            buildForm();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void buildForm() throws Exception {
        append(phoneField);
        append(nameField);
        append(emailField);
        setCommandListener(this);
        addCommand(new Command("返回", Command.BACK, 2));
        addCommand(new Command("确定", Command.OK, 1));
    }

    /**
     * Commands are matched by type rather than by instance, so any OK or BACK command on this form
     * takes these paths.
     */
    public void commandAction(Command com, Displayable dis) {
        if (com.getCommandType() == Command.OK) {
            GameData.phoneNumber = phoneField.getString();
            GameData.userName=nameField.getString();
            GameData.email=emailField.getString();
            // GameData has already been overwritten at this point, so an incomplete entry still
            // replaces the stored values even though the form stays shown.
            if(GameData.phoneNumber == null || GameData.userName==null || GameData.email==null
                    || GameData.phoneNumber.length()<1|| GameData.userName.length()<1|| GameData.email.length()<1)
            {
                return;
            }
            // The canvas is refreshed before it is made current, so it shows the new user data.
            gameScreen.refreshAll();
            gameScreen.setFullScreenMode(true);
            Display.getDisplay(midlet).setCurrent(gameScreen);
        } else if (com.getCommandType() == Command.BACK) {
            gameScreen.setFullScreenMode(true);
            Display.getDisplay(midlet).setCurrent(gameScreen);

        }
    }
}
