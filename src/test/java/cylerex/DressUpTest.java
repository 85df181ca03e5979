/*
 * Runs one paid session on the dress-up screen. The steps run in name order, each continuing from
 * the outfit, photos and screen the previous one left. boot unlocks through the accepting SMS
 * connection and enters dress-up. The steps then cover tab and sub-category wrapping, wearing and
 * replacing items, background options, the paid-then-free photo rules, keeping the outfit across a
 * return to the menu, and reading item records from a stream that delivers short reads.
 */
package cylerex;

import static cylerex.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One paid session on the dress-up screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DressUpTest {

    @BeforeClass
    public static void boot() {
        toMenu(false);
        paid();
        // SELECT asks for the unlock and LEFT_SOFT answers 是. The game opens after the send on
        // another thread, hence the wait.
        key(SELECT, LEFT_SOFT);
        waitUntil(() -> game.screenState == 2, 3000);
    }

    @Test
    public void step1_closetWearsItemsReplacingTheirLikes() {
        // Tabs wrap. From tab 0, LEFT gives 5 and KEY_4 gives 4. Then KEY_6 gives 5, RIGHT wraps
        // to 0 and RIGHT again gives 1.
        key(LEFT, KEY_4);
        assertEquals(4, game.categoryIndex);
        key(KEY_6, RIGHT, RIGHT);
        assertEquals(1, game.categoryIndex);
        // UP from sub-category 0 wraps to 2. KEY_2 then gives 1, KEY_8 gives 2, and DOWN wraps to
        // 0.
        key(UP);
        assertEquals(2, game.partIndex); // 外套, wrapped
        key(KEY_2, KEY_8, DOWN);
        assertEquals(0, game.partIndex);

        key(RIGHT, SELECT); // 裤子 / 长裤
        assertEquals(1, game.closetState);
        // LEFT at closet index 0 wraps to 2. KEY_6 wraps to 0, and KEY_5 wears that item after the
        // background code.
        key(LEFT);
        assertEquals(2, game.closetIndex); // wrapped
        key(KEY_6, KEY_5);
        assertEquals("161000,121000", worn());
        key(RIGHT, SELECT);
        assertEquals("161000,121001", worn()); // same sub-category: replaced
        key(RIGHT_SOFT);
        assertEquals(0, game.closetState);
        wear(2, 1, 2); // 短裤 replaces 长裤
        assertEquals("161000,121102", worn());
        wear(2, 2, 0); // a skirt goes with them
        wear(0, 0, 1);
        assertEquals("161000,121102,121200,101001", worn());
        assertEquals(0xe070a0, pixel(-10 + 23 + 5, 136 + 5)); // the skirt, placed by its offsets
    }

    @Test
    public void step2_optionsChangeTheBackgroundAndClear() {
        // In background mode, SELECT and UP are ignored. Each LEFT_SOFT replaces the last code
        // with the next background, and the fourth press is back at 161000.
        option(2); // 更改背景图
        assertTrue(game.backgroundMode);
        key(SELECT, UP); // ignored here
        assertEquals(0, game.closetState);
        key(LEFT_SOFT);
        assertTrue(worn().endsWith("161001"));
        key(LEFT_SOFT, LEFT_SOFT);
        assertEquals(0xf0e8ff, pixel(230, 60)); // a full-screen background
        key(LEFT_SOFT);
        assertTrue(worn().endsWith("161000"));
        assertEquals(0xe0f0ff, pixel(230, 60)); // the tiled one
        key(RIGHT_SOFT);
        assertFalse(game.backgroundMode);

        // LEFT_SOFT opens the options and RIGHT_SOFT closes them without picking a row.
        key(LEFT_SOFT, RIGHT_SOFT);
        assertFalse(game.dressOptionsOpen);
        // 清除 removes every worn item but keeps the background.
        option(3); // 清除
        assertEquals("161000", worn());
    }

    @Test
    public void step3_photosArePaidUntilEightThenFreeUntilTheAlbumIsFull() {
        // sms already holds boot's unlock message, so the count is taken as a delta.
        int paidSoFar = sms.size();
        for (int i = 1; i <= 8; i++) {
            // i % 3 cycles 1, 2, 0, so each shot's outfit differs from the one before. The outfit
            // repeats every third shot, and those shots are still saved.
            wear(1, 0, i % 3);
            option(0);
            // Below eight photos, each shot opens the payment dialog. LEFT_SOFT pays, and the
            // state returns to 0 after the send.
            assertEquals(SmsPayment.statePhoto, game.controller.paymentState);
            key(LEFT_SOFT);
            waitUntil(() -> game.controller.paymentState == 0, 3000);
            assertEquals(i, game.savedPhotos.size());
            assertEquals(2, game.toastType); // 拍照完成
        }
        assertEquals(paidSoFar + 8, sms.size());
        // A saved photo is the int array of item codes in wearing order.
        assertEquals(worn(), codes((int[]) game.savedPhotos.lastElement()));

        // Shooting the unchanged outfit again is refused with toast 6 and asks no payment.
        option(0);
        assertEquals(6, game.toastType); // 该造型已经拍过了
        assertEquals(0, game.controller.paymentState);
        wear(1, 1, 0);
        // After eight paid shots, a shot asks only 是否拍照, and RIGHT_SOFT declines it.
        option(0);
        assertTrue(game.confirmShoot); // 是否拍照, free now
        key(RIGHT_SOFT);
        assertFalse(game.confirmShoot);
        // With eight photos the album is full, so a confirmed shot saves nothing and sends
        // nothing.
        option(0);
        key(SELECT);
        assertEquals(1, game.toastType); // 相簿已满
        assertEquals(8, game.savedPhotos.size());
        assertEquals(paidSoFar + 8, sms.size());
    }

    @Test
    public void step4_returnKeepsTheOutfitForTheNextGame() {
        wear(5, 0, 2);
        String outfit = worn();
        // RIGHT_SOFT on the return dialog stays in the game. Reopening it and answering LEFT_SOFT
        // reaches the menu and empties placedItems, yet the next start restores the outfit.
        key(RIGHT_SOFT);
        assertTrue(game.confirmReturn);
        key(RIGHT_SOFT);
        assertEquals(2, game.screenState);
        key(RIGHT_SOFT, LEFT_SOFT);
        assertEquals(1, game.screenState);
        assertEquals(0, game.placedItems.size());
        // startGame sets the cursor directly; the game is already paid, so no dialog appears.
        startGame();
        assertEquals(outfit, worn());
    }

    @Test
    public void step5_itemsReadWholeFromAStreamThatArrivesInPieces() throws IOException {
        // A jar entry or a network stream may hand over fewer bytes than asked for.
        DataInputStream in = new DataInputStream(new FilterInputStream(
                DressingCanvas.class.getResourceAsStream("/image/goods_1_0.bin")) {
            // Caps each bulk read at 16 bytes, so DressItem.read must keep reading until a record
            // is whole.
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        });
        // The count byte comes first, and each record is preceded by an int that is skipped. Codes
        // count up from 111000 in file order.
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            in.readInt();
            DressItem item = new DressItem();
            item.read(in);
            assertEquals(111000 + i, item.getItemCode());
            assertNotNull(item.getImage());
        }
    }
}
