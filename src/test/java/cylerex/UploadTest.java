/*
 * Tests album uploads against a local HTTP server process started on a free port, whose output
 * lines are gathered in printed. boot starts the server, points the game at it through the
 * cylerex.server property, takes two paid photos and opens the album. The steps then run in name
 * order: the user-data form and upload options, then a failed upload with retry, then the saved
 * data read back by a new canvas. GameData's static fields and photoFlags carry state between
 * steps, and stopServer ends the process.
 */
package cylerex;

import static cylerex.Phone.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Uploads from the album to the stand-in website (stubs/UploadServer.java), started here. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
    static Process server;
    /**
     * Each line the server prints, in order. The first is its startup line, and each accepted
     * upload adds one.
     */
    static final Vector<String> printed = new Vector<String>();
    /**
     * Worn codes of the two photos, compared with the server's printed items.
     */
    static String[] looks = new String[2];

    @BeforeClass
    public static void boot() throws Exception {
        int port = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the single-file source with this JDK's launcher. stderr is merged so one reader
        // drains everything.
        server = new ProcessBuilder(java, "stubs/UploadServer.java", "" + port).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        // Drains output on its own thread until the stream ends with the process.
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    printed.addElement(line);
                }
            } catch (Exception e) {
                // the server ended
            }
        }).start();
        // The startup line is printed only after the server listens. 30 s leaves time for
        // compiling the source.
        waitUntil(() -> !printed.isEmpty(), 30000);
        // The game reads this when it sends, so step2 can redirect a single attempt.
        System.setProperty("cylerex.server", "127.0.0.1:" + port);

        toMenu(false);
        paid();
        key(SELECT, LEFT_SOFT);
        waitUntil(() -> game.screenState == 2, 3000);
        for (int i = 0; i < 2; i++) {
            wear(4, i, 1);
            photo();
            looks[i] = worn();
        }
        option(1); // 到我的相簿
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Binds an ephemeral port and releases it, returning a port nothing listens on at that moment.
     */
    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    static Displayable current() {
        return Display.getDisplay(MIDlet1.instance).getCurrent();
    }

    /** Fills the form's phone, name and mail and answers it with the command. */
    static void form(int command, String... values) {
        // The form replaces the canvas as the current displayable, after a delay, hence the wait.
        waitUntil(() -> current() instanceof InputForm, 3000);
        InputForm form = (InputForm) current();
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        // Only the command's type (OK or BACK) is used here; the label is empty.
        form.commandAction(new Command("", command, 1), form);
    }

    /**
     * The upload screen's rows are tracked by game.optionIndex.
     */
    static void uploadOption(int row) {
        pick(() -> game.optionIndex, row);
    }

    @Test
    public void step1_uploadsThePhotosLookAndMarksIt() {
        // 上传 opens the upload screen (screenState 5), and RIGHT_SOFT cancels back to the album.
        albumOption(2); // 上传
        assertEquals(5, game.screenState);
        assertEquals(0xf0d040, pixel(5, 5)); // lstars
        key(RIGHT_SOFT); // 取消
        assertEquals(4, game.subScreen);
        assertEquals(1, game.screenState);

        albumOption(2);
        // With no stored data, 上传 opens the form. OK with an empty name stores what was typed but
        // shows the form again, and BACK leaves it without storing.
        uploadOption(0); // 上传, with no data yet: the form
        form(Command.OK, "138001380", "", "ann@example.org");
        form(Command.BACK, "139001390", "Bob", "bob@example.org");
        waitUntil(() -> current() == game, 3000);
        assertEquals("138001380", GameData.phoneNumber); // OK stored it, BACK left it
        assertEquals("", GameData.userName);

        uploadOption(0);
        form(Command.OK, "138001380", "Ann", "ann@example.org");
        waitUntil(() -> current() == game, 3000);
        // 修改数据 reopens the form, and BACK keeps the stored values. 清除数据 then empties all three.
        uploadOption(1); // 修改数据
        form(Command.BACK, "1", "Bob", "bob@example.org");
        waitUntil(() -> current() == game, 3000);
        assertEquals("Ann", GameData.userName);
        uploadOption(2); // 清除数据
        assertEquals("", GameData.phoneNumber + GameData.userName + GameData.email);
        uploadOption(0);
        form(Command.OK, "138001380", "Ann", "ann@example.org");
        waitUntil(() -> current() == game, 3000);

        // With complete data, 上传 sends at once: status 1 while sending, then 2. The game returns
        // to the album with the photo flagged and the server line matching the data and codes.
        uploadOption(0);
        assertEquals(1, GameData.status); // 上传中请稍侯
        waitUntil(() -> GameData.status == 2, 5000); // 上传成功
        waitUntil(() -> game.screenState == 1, 3000); // back in the album
        assertEquals(4, game.subScreen);
        assertTrue(game.photoFlags[0]);
        assertEquals(0x40c060, pixel(230, 25)); // tabs02's second band
        assertEquals("upload name=Ann phone=138001380 email=ann@example.org items=" + looks[0],
                printed.lastElement());

        // A flagged photo is refused with toast 5 and the album stays open.
        albumOption(2);
        assertEquals(5, game.toastType); // 该照片上传过
        assertEquals(1, game.screenState);
    }

    @Test
    public void step2_failedUploadOffersRetryOrDismissal() throws Exception {
        // Moves to the second, unflagged photo and waits for its load toast to clear.
        key(RIGHT);
        waitUntil(() -> game.toastType == 0, 2000);
        albumOption(2);
        String site = System.getProperty("cylerex.server");
        // Nothing listens on the released port, so the send fails and status becomes 3.
        System.setProperty("cylerex.server", "127.0.0.1:" + freePort()); // nothing listens
        uploadOption(0);
        waitUntil(() -> GameData.status == 3, 5000); // 上传失败,再尝试一次？
        assertEquals(0x883860, pixel(10, 175));
        // Declining the retry resets status and stays on the upload screen, with the photo
        // unflagged.
        key(RIGHT_SOFT); // 否
        assertEquals(0, GameData.status);
        assertEquals(5, game.screenState);
        assertFalse(game.photoFlags[1]);

        uploadOption(0);
        waitUntil(() -> GameData.status == 3, 5000);
        // Restoring the address before 是 lets the retry reach the server.
        System.setProperty("cylerex.server", site); // the site is back
        key(LEFT_SOFT); // 是: sent again
        waitUntil(() -> game.screenState == 1, 5000);
        assertTrue(game.photoFlags[1]);
        assertTrue(printed.lastElement().endsWith("items=" + looks[1]));

        // A body that is not a full upload is answered 400. run() completes on this thread, so
        // status 3 can be checked at once.
        new ServerRequest("addRecode".getBytes("UTF-8")).run(); // the site refuses what is no upload
        assertEquals(3, GameData.status);
        key(RIGHT_SOFT);
        assertEquals(0, GameData.status);
    }

    @Test
    public void step3_savesAreReadBackByANewStart() {
        // Clears the fields, so the values checked next must come from the new canvas reading the
        // in-memory record store.
        GameData.userName = GameData.phoneNumber = GameData.email = "";
        DressingCanvas next = new DressingCanvas();
        assertEquals("Ann 138001380 ann@example.org",
                GameData.userName + " " + GameData.phoneNumber + " " + GameData.email);
        assertEquals(2, next.savedPhotos.size());
        assertEquals(looks[1], codes((int[]) next.savedPhotos.elementAt(1)));
        assertTrue(next.photoFlags[0] && next.photoFlags[1]);
        assertFalse(next.photoFlags[2]);
        // Two paid photos leave photoCount at 2 and freeAllowed false.
        assertFalse(next.controller.freeAllowed);
        assertEquals(2, next.controller.photoCount);
    }
}
