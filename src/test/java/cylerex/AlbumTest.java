/*
 * Drives one paid session with music on through the album and the music setting. The steps run in
 * name order, and each starts from the screen and photos the previous one left. boot answers the
 * sound prompt so music is on, then installs the SMS connection that accepts every message. step1
 * checks the empty album. step2 takes three photos, then browses and deletes in the album. step3
 * checks that the canvas's private player exists only while music is on.
 */
package cylerex;

import static cylerex.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One paid session with music on: the album, then the music setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlbumTest {

    @BeforeClass
    public static void boot() {
        // SELECT on the sound prompt leaves musicOn true, which step3's first check relies on.
        toMenu(true);
        paid();
    }

    @Test
    public void step1_emptyAlbumSaysSo() {
        // The second menu row opens the album as subScreen 4, even before any game has been
        // played.
        key(DOWN, SELECT);
        assertEquals(4, game.subScreen);
        assertTrue(game.savedPhotos.isEmpty());
        assertEquals(0x883860, pixel(10, 175)); // 暂无相片 on its strip
        // With no photos, the left soft key must not open the album options.
        key(LEFT_SOFT);
        assertFalse(game.albumOptionsOpen);
        key(RIGHT_SOFT);
        assertEquals(0, game.subScreen);
    }

    @Test
    public void step2_albumShowsEachPhotoAndDeletes() {
        // SELECT on the first row asks for the unlock and LEFT_SOFT answers 是. Dress-up opens only
        // after the accepting connection has taken the message, on another thread, hence the wait.
        key(UP, SELECT, LEFT_SOFT);
        waitUntil(() -> game.screenState == 2, 3000);
        String[] looks = new String[3];
        // Photo i wears item i of sub-category i in tab 3, so each look differs. All three are
        // below eight photos, so each is paid.
        for (int i = 0; i < 3; i++) {
            wear(3, i, i);
            photo();
            looks[i] = worn();
        }
        // The album opens on the first photo and restores its outfit into placedItems.
        option(1); // 到我的相簿
        assertEquals(4, game.subScreen);
        assertEquals(looks[0], worn());
        assertEquals(0xf4a0c0, pixel(2, 100)); // photok
        assertEquals(0x60a0e0, pixel(230, 10)); // tabs02, the first band: not uploaded
        assertEquals(0xf4a0c0, pixel(230, 25));

        // KEY_4 and KEY_6 act like LEFT and RIGHT, and the album does not wrap at index 0. RIGHT
        // then KEY_6 move from 0 to 1 to 2.
        key(KEY_4); // already the first
        assertEquals(0, game.selectedIndex);
        key(RIGHT, KEY_6);
        assertEquals(2, game.selectedIndex);
        // worn() is checked only after the loading toast clears back to 0.
        assertEquals(8, game.toastType); // 载入照片中……
        waitUntil(() -> game.toastType == 0, 2000);
        assertEquals(looks[2], worn());
        // RIGHT at the last index (2) stays at 2, so the LEFT that follows lands on 1.
        key(RIGHT, LEFT);
        waitUntil(() -> game.toastType == 0, 2000);
        assertEquals(looks[1], worn());

        // The flag is set directly so that deleting index 1 can be seen to shift it down with its
        // photo.
        game.photoFlags[2] = true; // as if the third photo were uploaded
        // Deleting index 1 moves the third photo and its flag to index 1, and the selection resets
        // to 0.
        albumOption(0); // 删除
        assertTrue(game.confirmDelete);
        key(RIGHT_SOFT); // 否
        assertEquals(3, game.savedPhotos.size());
        albumOption(0);
        key(LEFT_SOFT); // 是
        assertEquals(4, game.toastType); // 已删除
        assertEquals(2, game.savedPhotos.size());
        assertEquals(0, game.selectedIndex);
        assertEquals(looks[0], worn());
        assertTrue(game.photoFlags[1]); // the upload flag moved with its photo
        assertFalse(game.photoFlags[2]);

        // 进入游戏 returns from the album to dress-up (screenState 2).
        albumOption(1); // 进入游戏
        assertEquals(2, game.screenState);
    }

    @Test
    public void step3_musicPlaysInGameAndAlbumOnlyWhenOn() throws Exception {
        // The MIDI resource must parse and hold at least one tick.
        Sequence music = MidiSystem.getSequence(getClass().getResourceAsStream("/image/1.mid"));
        assertTrue(music.getTickLength() > 0);

        // 400 is the value of Player's STARTED state, compared as a number.
        assertEquals(400, player().getState()); // STARTED, in the game
        option(1); // 到我的相簿
        // Kept so its state can still be read after the canvas drops its reference.
        Player inAlbum = player();
        assertEquals(400, inAlbum.getState());
        // Leaving the album closes the player and clears the field, rather than only stopping it.
        key(RIGHT_SOFT);
        assertNull(player());
        assertEquals(Player.CLOSED, inAlbum.getState());
        // Opens 设置, turns music off and leaves it. Two UPs then return to the album row, where no
        // player may be created.
        key(DOWN, DOWN, DOWN, SELECT, SELECT, RIGHT_SOFT); // 音乐: 关
        assertFalse(game.musicOn);
        key(UP, UP, SELECT);
        assertNull(player());
        albumOption(1); // 进入游戏
        assertEquals(2, game.screenState);
        assertNull(player());
    }

    /**
     * Reads the canvas's private player field by reflection; null means none is held.
     */
    static Player player() throws Exception {
        Field player = DressingCanvas.class.getDeclaredField("player");
        player.setAccessible(true);
        return (Player) player.get(game);
    }
}
