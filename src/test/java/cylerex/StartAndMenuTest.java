/*
 * Walks one session from MIDlet start, through the two logos and the sound prompt, the main menu's
 * wrapping cursor and its help, settings and about sub-screens, to exit. step1 starts the
 * emulator, so later steps depend on it and on the name order. Starting the game while unpaid only
 * opens the unlock dialog, and the checks confirm that declining it leaves the menu state
 * unchanged.
 */
package cylerex;

import static cylerex.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One session: the start screens, then the main menu and its sub-screens, then exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest {

    @Test
    public void step1_twoLogosThenTheSoundPrompt() {
        // Taken before start, so both logo delays are measured from launch: at least 2 s to logo2
        // and 4 s to the prompt.
        long started = System.currentTimeMillis();
        start();
        // Right after start, screenState is still the first logo.
        assertEquals(0xf08080, pixel(120, 160)); // logo
        waitUntil(() -> game.screenState == 6, 4000);
        assertTrue(System.currentTimeMillis() - started >= 2000);
        assertEquals(0x80a0f0, pixel(120, 160)); // logo2
        waitUntil(() -> game.screenState == 3, 4000);
        assertTrue(System.currentTimeMillis() - started >= 4000);
        assertEquals(0x883860, pixel(10, 175)); // 是否播放声音 on its strip, over the cover
        key(RIGHT_SOFT); // 否
        assertEquals(1, game.screenState);
        assertFalse(game.musicOn);
        assertEquals(0xf0a000, pixel(150, 130)); // the first menu row, selected
    }

    @Test
    public void step2_menuWrapsAndOpensItsSubScreens() {
        // UP from row 0 wraps to row 5.
        key(UP);
        assertEquals(5, game.menuCursor);
        // Row 5's highlight is the base colour plus 5 × 0x0a08, sampled 10 px into the row at y =
        // 120 + 5 × 25.
        assertEquals(0xf0a000 + 5 * 0x0a08, pixel(150, 120 + 5 * 25 + 10));
        // KEY_8 wraps 5 to 0 and DOWN gives 1. Then KEY_2, KEY_8 and KEY_8 give 0, 1 and 2.
        key(KEY_8, DOWN);
        assertEquals(1, game.menuCursor);
        key(KEY_2, KEY_8, KEY_8);
        assertEquals(2, game.menuCursor);

        key(SELECT); // 帮助: the 故事简介 page, then the help picture
        assertEquals(1, game.subScreen);
        assertEquals(0xfff0d0, pixel(5, 100)); // pic
        key(SELECT);
        assertEquals(1, game.helpPage);
        assertEquals(0xc06080, pixel(5, 30)); // tabs01, first frame
        assertEquals(0xd0e8d0, pixel(120, 215)); // help
        // SELECT on the help picture tries to start the game. Unpaid, that opens the unlock
        // dialog, and RIGHT_SOFT afterwards leaves help and resets helpPage.
        key(SELECT); // 开始游戏, unpaid: the unlock dialog
        assertEquals(SmsPayment.stateUnlock, game.controller.paymentState);
        key(RIGHT_SOFT); // 否
        assertEquals(0, game.controller.paymentState);
        assertEquals(1, game.screenState);
        key(RIGHT_SOFT);
        assertEquals(0, game.subScreen);
        assertEquals(0, game.helpPage);

        key(DOWN, SELECT); // 设置
        assertEquals(2, game.subScreen);
        assertEquals(0x60a0c0, pixel(5, 30)); // tabs01, second frame
        // In 设置, SELECT sets musicOn and LEFT_SOFT clears it.
        key(SELECT);
        assertTrue(game.musicOn);
        key(LEFT_SOFT);
        assertFalse(game.musicOn);
        key(RIGHT_SOFT, DOWN, SELECT); // 关于
        assertEquals(3, game.subScreen);
        assertEquals(0x80c060, pixel(5, 30)); // tabs01, third frame
        assertEquals(0xe0d0f0, pixel(120, 215)); // about
        // About offers the same start. Two RIGHT_SOFTs decline the dialog, then leave the page.
        key(SELECT);
        assertEquals(SmsPayment.stateUnlock, game.controller.paymentState);
        key(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(0, game.subScreen);
    }

    @Test
    public void step3_exitDestroysTheMidlet() throws Exception {
        MIDlet1 midlet = MIDlet1.instance;
        // The cursor is set directly, so DOWN reaches row 5, exit.
        game.menuCursor = 4;
        key(DOWN, SELECT);
        assertNull(MIDlet1.instance);
        // MIDlet's private destroyed flag shows the platform marked it destroyed, not only that
        // instance was cleared.
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(midlet));
    }
}
