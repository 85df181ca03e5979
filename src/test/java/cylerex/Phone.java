package cylerex;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

import static org.junit.Assert.assertTrue;

/**
 * Plays the game as MicroEmulator hosts it: one Headless start per JVM (each test class has its
 * own), the key codes the emulator sends, keys and paints one after the other on the display thread.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    static DressingCanvas game;
    /** "address payload" of each text message the paid SMS connection took. */
    static final Vector<String> sms = new Vector<String>();

    /** Starts the MIDlet and keeps its canvas in game; screenState is still the first logo. */
    static void start() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "cylerex.MIDlet1"});
        game = MIDlet1.instance.gameScreen;
    }

    /** Starts, waits for the sound prompt and answers it; ends on the main menu. */
    static void toMenu(boolean music) {
        start();
        waitUntil(() -> game.screenState == 3, 8000);
        key(music ? SELECT : RIGHT_SOFT);
    }

    /** Paid, in tests only: the sms connection accepts every text message. */
    static void paid() {
        final String[] address = new String[1];
        final Object message = proxy(TextMessage.class, (p, m, a) -> {
            if (m.getName().equals("setPayloadText")) {
                sms.addElement(address[0] + " " + a[0]);
            }
            return null;
        });
        final Object connection = proxy(MessageConnection.class,
                (p, m, a) -> m.getName().equals("newMessage") ? message : null);
        ImplFactory.registerGCF("sms", proxy(ConnectorDelegate.class, (p, m, a) -> {
            address[0] = (String) a[0];
            return connection;
        }));
    }

    static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** Runs on the display thread, after any paint in progress, and waits for it. */
    static void onDisplay(final Runnable action) {
        final boolean[] done = new boolean[1];
        Display.getDisplay(MIDlet1.instance).callSerially(() -> {
            try {
                action.run();
            } finally {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    static void key(int... codes) {
        for (final int code : codes) {
            onDisplay(() -> game.keyPressed(code));
        }
    }

    /** Paints one frame, as the host does, and returns its 240x320 pixels (RGB). */
    static int[] screen() {
        final Image image = Image.createImage(240, 320);
        onDisplay(() -> game.paint(image.getGraphics()));
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    static int pixel(int x, int y) {
        return screen()[y * 240 + x];
    }

    static void waitUntil(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the main menu, with the game paid: opens dress-up. */
    static void startGame() {
        game.menuCursor = 0;
        key(SELECT);
        waitUntil(() -> game.screenState == 2, 3000);
    }

    /** Opens the closet of the tab and sub-category, wears its item at index, closes it. */
    static void wear(int tab, int sub, int index) {
        while (game.categoryIndex != tab) {
            key(RIGHT);
        }
        while (game.partIndex != sub) {
            key(DOWN);
        }
        key(SELECT);
        for (int i = 0; i < index; i++) {
            key(RIGHT);
        }
        key(SELECT, RIGHT_SOFT);
    }

    /** Opens an option list with the left soft key and picks the row whose index it shows. */
    static void pick(IntSupplier index, int row) {
        key(LEFT_SOFT);
        while (index.getAsInt() != row) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** In the game: 拍照, 到我的相簿, 更改背景图, 清除. */
    static void option(int row) {
        pick(() -> game.dressOptionIndex, row);
    }

    /** In the album: 删除, 进入游戏, 上传. */
    static void albumOption(int row) {
        pick(() -> game.albumOptionIndex, row);
    }

    /** Takes a photo: pays for it while photoCount is below 8, else answers 是否拍照 with 是. */
    static void photo() {
        option(0);
        key(LEFT_SOFT);
        waitUntil(() -> game.controller.paymentState == 0 && !game.controller.paying, 3000);
    }

    /** Item codes worn, in wearing order. */
    static String worn() {
        int[] ids = new int[game.placedItems.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((DressItem) game.placedItems.elementAt(i)).getItemCode();
        }
        return codes(ids);
    }

    static String codes(int[] ids) {
        StringBuffer codes = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            codes.append(i == 0 ? "" : ",").append(ids[i]);
        }
        return codes.toString();
    }

    private Phone() {
    }
}
