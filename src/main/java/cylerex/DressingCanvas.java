/*
 * Runs a full-screen dress-up game on a MIDP Canvas: two timed splash screens, a sound prompt, a
 * main menu with help, settings, about and album sub-screens, the dress-up screen and an upload
 * form. A background thread calls repaint about every 100 ms, and paint both draws the screen
 * chosen by screenState and moves time-based state forward, such as splash timers, toasts and
 * upload completion. keyPressed routes each key first to the payment controller, then to upload
 * result prompts, then to the handler for the current screenState, and that handler changes the
 * same fields paint reads. The worn outfit is a Vector of DressItem read from
 * /image/goods_<category>_<sub>.bin resources, and each saved photo is an array of item codes.
 * Photos, upload flags, the user profile and the controller's state are serialized into record 1
 * of one RMS record store, which initSaveData creates on first run and which readSaveData and
 * writeSaveData read and replace whole.
 */
package cylerex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable only so the thread field can drive the repaint loop in run; all drawing
 * happens in paint.
 */
public class DressingCanvas extends Canvas implements Runnable {

    // ========================================================================
    // 资源与状态
    // ========================================================================
    static final int screenWidth = 240;
    /**
     * Layout uses this fixed 240 by 320 size rather than the canvas's reported width and height,
     * so positions such as the soft-key row at y 300 assume that screen.
     */
    static final int screenHeight = 320;
    public static final int canvasWidth = 240;
    public static final int canvasHeight = 320;

    /**
     * Set on the Graphics at the start of every paint, and used to measure text for centering,
     * soft-key alignment and caption wrapping.
     */
    static final Font smallFont = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_BOLD,
            Font.SIZE_SMALL);

    /**
     * The DressItem objects currently worn, in the order they were added. paintPartSlot draws them
     * slot by slot, and saveSelection, savePhoto and uploadRecord record their item codes in this
     * order. addItem replaces an item of the same slot rather than adding a second one.
     */
    Vector placedItems = new Vector();

    Image characterImage;
    Image closetImage;
    Image closetOpenImage;

    /**
     * Created with this instance as its Runnable and started by the constructor; run loops
     * forever, so the thread lives as long as the application.
     */
    Thread thread = new Thread(this);

    /**
     * Selects what paint draws and which handler keyPressed uses: 0 first splash, 6 second splash,
     * 3 sound prompt, 1 menu (refined by subScreen), 2 dress-up, 5 upload form. It starts at 0.
     */
    int screenState;
    RecordStore recordStore;
    final int defaultTab = 0;
    final int defaultSlot = 3;
    final int defaultMode = 1;
    final int defaultCount = 2;
    final int defaultLimit = 5;
    final int defaultSpeed = 6;
    /**
     * Built in the constructor before initSaveData, which calls its writeState, or its readState
     * through readSaveData. Its tryChangeState result gates startGame and photo taking, a nonzero
     * paymentState takes over key input, and updatePayment draws on top of every frame.
     */
    SmsPayment controller;
    /**
     * Graphics.setColor uses only the low 24 bits, so this clears the screen to white on every
     * frame.
     */
    int backgroundColor = 0xffffffff;

    /**
     * offsetX places the hand on the dress-up screen at x -10 + 66 = 56, and offsetY is added to
     * the character's y of 30.
     */
    final int offsetX = -10;
    final int offsetY = 0;
    final int stepX = 10;
    final int stepY = 30;

    // ========================================================================
    // 图片资源
    // ========================================================================
    Image backgroundImage;
    /**
     * Holds the first logo, then logo2 after 2 seconds, then the cover shown behind the sound
     * prompt; answering that prompt sets it to null.
     */
    Image splashImage;
    Image menuItemsImage;
    Image menuBackgroundImage;
    Image pageBackgroundImage;
    Image tabsImage;
    Image helpImage;
    Image aboutImage;

    // ========================================================================
    // 状态机
    // ========================================================================
    long splashStartTime;
    /**
     * 0 shows the story page's soft keys over the background alone; 1 also draws helpImage and the
     * tab header. It is reset to 0 on leaving a sub-screen and in resetToMenu.
     */
    int helpPage;
    Image photoFrameImage;

    /**
     * Whether the upload screen's option list is showing. optionIndex picks among uploadOptions
     * and keeps its value while the list is closed.
     */
    boolean optionsOpen;
    String[] uploadOptions = {"上传", "修改数据", "清除数据"};
    int optionIndex;
    /**
     * Set when an upload is started from the album. Upload success, or backing out of the upload
     * screen, then returns to the album through resetToMenu and enterAlbum instead of calling
     * startGame.
     */
    boolean fromAlbum;


    // ========================================================================
    // 菜单与形象
    // ========================================================================
    String[] albumOptions = {"删除", "进入游戏", "上传"};
    /**
     * Index into albumOptions. confirmSelect treats 0 as delete, 2 as upload and any other value
     * as entering the game, so reordering that array changes behaviour.
     */
    int albumOptionIndex;
    boolean albumOptionsOpen;
    Image albumTabsImage;
    /**
     * While set, the album shows a delete confirmation: select deletes the current photo and
     * soft-right cancels.
     */
    boolean confirmDelete;
    Image starsImage;
    /**
     * Row of the main menu. keyPressed maps 0 to start, 1 album, 2 help, 3 settings, 4 about and 5
     * exit, wrapping at menuCount.
     */
    int menuCursor;
    int menuCount = 6;
    Image energyBarImage;
    /**
     * Swaps the left and right energy bars for most bar types in paintEnergyBars.
     */
    boolean mirrored;
    boolean unusedFlag;

    // ========================================================================
    // 相册/滚动
    // ========================================================================
    int closetX = 120;
    /**
     * closetX is replaced in startGame so the closet sits against the right edge; closetY stays
     * 106. paintClosetItems positions frames from both.
     */
    int closetY = 106;
    int albumCursorPos = 0;
    int albumMode = 1;
    int unusedLevel = 37;
    int rowHeight = 20;
    /**
     * categoryIndex is the selected tab and partIndex the sub-tab within it. Together they name
     * the goods_<category>_<part>.bin file opened when the closet is entered, and the frame image
     * chosen through partMap.
     */
    int categoryIndex;
    int partIndex;
    Image partsImage, partsBarImage, tag1Image, tag2Image;
    Image handImage;
    Image rowBackgroundImage;

    // ========================================================================
    // 选项菜单
    // ========================================================================
    String[] dressOptions = {"拍照", "到我的相簿", "更改背景图", "清除"};
    boolean dressOptionsOpen;
    Image arrowSelectImage;
    /**
     * Frame images p1 to p5, loaded by startGame and set to null by resetToMenu; partMap values
     * index this array.
     */
    Image[] partImages = new Image[5];

    /**
     * paintClosetItems reassigns both from closetX and closetY before using them.
     */
    int itemY = closetY;
    int itemX = closetX + 8;
    /**
     * Index in closetItems of the highlighted frame; the counter under the closet shows it plus
     * one.
     */
    int closetIndex;
    /**
     * closetItems index drawn in the leftmost of the three visible cells. It moves in step with
     * closetIndex, so the highlighted frame keeps its cell.
     */
    int scrollStart;
    /**
     * Read as partMap[categoryIndex][partIndex]. Each value selects both a partImages entry and a
     * partOffsets row, so it must stay below 5. Each row needs an entry for every sub-category of
     * its tab, because partIndex runs over subcategoryNames[categoryIndex].
     */
    final int[][] partMap = {
        {0, 0}, {1, 1, 1}, {2, 2, 2}, {3, 3, 3}, {1, 1, 1}, {1, 1, 0}, {4}
    };
    /**
     * Row k holds the x and y shift for an item drawn in frame image k: paintClosetItems draws it
     * at frame x - 20 + dx and frame y - 30 + dy. For frame 2 that is x - 25 and y - 138.
     */
    final int[][] partOffsets = {
        {-9, -1}, {-1, -41}, {-5, -108}, {-14, -176}, {0, 10}
    };
    /**
     * paintItemGrid tiles a background item over 9 columns 30 pixels apart and 9 rows 40 pixels
     * apart, covering 270 by 360 pixels, more than the 240 by 320 screen.
     */
    int gridCols = 9;
    int gridRows = 9;
    /**
     * Slot codes in drawing order. Entry 0 is drawn first, behind the character; the rest are
     * drawn after the character and closet in this order, so later slots cover earlier ones. A
     * worn item whose slot code is missing from this list is never drawn.
     */
    int[] slotIds = {
        1600, 1302, 1301,
        1300, 1201, 1200,
        1202, 1100, 1101,
        1500, 1402, 1102,
        1401, 1000, 1001,
        1400, 1501, 1502
    };
    /**
     * Index of the album photo on show; upload success marks photoFlags at this index. Leaving the
     * album resets it to 0.
     */
    int selectedIndex;

    // ========================================================================
    // 物品与存档
    // ========================================================================
    private DressItem[] closetItems;
    boolean confirmReturn;
    /**
     * Background items read from goods_6_0.bin. startGame wears entry 0 when there is no saved
     * selection, and background mode cycles through them with goodsIndex.
     */
    DressItem[] goodsItems;
    /**
     * Name of the record store; the whole save lives in its record 1.
     */
    String saveName = "aaadw";
    /**
     * Item codes of the outfit captured when leaving the dress-up screen. startGame rebuilds the
     * outfit from it, and wears the first background when it is null.
     */
    int[] savedSelection;
    /**
     * Album capacity checked by savePhoto. It matches the length of photoFlags, whose entries pair
     * with photo indices.
     */
    final int slotCount = 8;
    boolean[] photoFlags = new boolean[8];
    boolean shotPending;
    Vector savedPhotos = new Vector();
    /**
     * Message on show, set through showToast: 1 album full, 2 photo taken, 4 deleted, 5 already
     * uploaded, 6 already photographed, 8 load the selected album photo. paint clears type 8 after
     * 200 ms, once it has loaded the photo, and the other types after 1000 ms.
     */
    int toastType;
    /**
     * True after a photo is saved. addItem and the clear option reset it, and while it is true the
     * photo option shows toast 6 instead of asking.
     */
    boolean savedFlag;
    /**
     * Dress-up focus: 0 tab bar, 1 open closet, 2 a mode in which left and right only toggle
     * albumCellSide.
     */
    int closetState;
    long lastTickMillis;
    /**
     * Static, so every instance shares it; paint also measures the upload-success timeout from it.
     */
    public static long lastToastMillis;
    boolean confirmShoot;
    /**
     * Page within the menu state: 0 main menu, 1 help, 2 settings, 3 about, 4 album.
     */
    int subScreen;
    private final int optionSlotA = 0;
    private final int optionSlotB = 1;
    private final int optionSlotC = 4;
    private final int optionSlotD = 2;
    private final int optionSlotE = 3;
    private final int optionSlotF = 5;
    /**
     * Answer to the sound prompt, toggled in settings; playMusic does nothing while it is false.
     */
    boolean musicOn = true;
    boolean backgroundMode;
    /**
     * At most one player exists: startMusic returns while this is non-null, and stopMusic closes
     * it and sets it back to null.
     */
    private Player player = null;
    /**
     * Index into dressOptions; applyDressOption maps 0 to photo, 1 to album, 2 to background mode
     * and 3 to clear.
     */
    int dressOptionIndex;
    int goodsIndex;
    /**
     * Toggled between 0 and 1 by left and right while closetState is 2.
     */
    int albumCellSide;

    // ========================================================================
    // 按键常量
    // ========================================================================
    public static final int KEY_UP = 1;
    public static final int KEY_RIGHT = 4;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 3;
    public static final int KEY_SELECT = 5;
    public static final int KEY_SOFT_RIGHT = 7;
    public static final int KEY_SOFT_LEFT = 6;
    /**
     * 48 to 57 are the character codes of 0 to 9, 42 is * and 35 is #.
     */
    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM9 = 57;
    public static final int KEY_STAR = 42;
    public static final int KEY_POUND = 35;

    /**
     * 构造函数
     */
    public DressingCanvas() {
        setFullScreenMode(true);
        // The controller must exist before initSaveData runs, because that method hands it the
        // save stream.
        controller = new SmsPayment(this);

        // The repaint loop starts here while screenState is still 0, so the first frames draw the
        // splash.
        thread.start();

        splashImage = GameData.loadImage("logo");
        // Starts the 2-second timer that paint checks.
        splashStartTime = System.currentTimeMillis();

        // Loads the save, or creates it on first run, so savedPhotos, photoFlags and the profile
        // are ready before any menu appears.
        initSaveData();
    }

    /**
     * 运行方法,状态刷新
     */
    // 线程运行方法：负责重绘循环，控制动画帧频
    public void run() {
        // Repaints about every 100 ms forever. Splash timers, toasts and the delayed album photo
        // load move forward inside paint, so they progress only through this loop.
        while (true) {
            try {
                thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            repaint();
        }
    }

    /**
     * 开始游戏,加载资源
     */
    // 开始游戏：初始化资源并恢复已穿戴物品
    public void startGame() {
        // When the controller refuses the change, nothing is reset and the caller's screen stays
        // as it was.
        if (!controller.tryChangeState(1, 0)) {
            return;
        }
        // Worn items are cleared before the restore below so the outfit is not stacked on whatever
        // placedItems held, and the menu images are dropped before the dress-up images load.
        clearItems();
        menuItemsImage = null;
        menuBackgroundImage = null;
        tabsImage = null;
        System.gc();
        dressOptionsOpen = false;

        handImage = GameData.loadImage("hand");
        characterImage = GameData.loadImage("character");
        closetImage = GameData.loadImage("closet");
        closetOpenImage = GameData.loadImage("closet2");
        // Right-aligns the closet on the screen.
        closetX = screenWidth - closetImage.getWidth();
        // p1 to p5 fill partImages[0] to [4], matching the frame numbers used by partMap.
        for (int i = 0; i < partImages.length; i++) {
            partImages[i] = GameData.loadImage("p" + (i + 1));
        }

        // goodsItems must be loaded before the fallback below wears its first entry.
        loadGoods();
        if (savedSelection == null) {
            addItem(this.goodsItems[0]);
        } else {
            // Saved codes are reloaded through loadItemImage, which appends without addItem's slot
            // replacement and leaves savedFlag unchanged.
            for (int i = 0; i < savedSelection.length; i++) {
                loadItemImage(savedSelection[i]);
            }
        }

        // playMusic stops any current player and starts the track on a new one.
        playMusic();
        screenState = 2;
    }

    /* 回到主菜单：重置所有游戏状态 */
    void resetToMenu() {
        // Releases everything the dress-up screen loaded and reloads the menu images.
        // savedSelection is kept, which is why callers leaving the dress-up screen call
        // saveSelection first.
        stopMusic();
        menuCursor = 0;
        clearItems();
        subScreen = 0;
        if (closetItems != null) {
            for (int i = 0; i < closetItems.length; i++) {
                if (closetItems[i] != null) {
                    closetItems[i].release();
                    closetItems[i] = null;
                }
            }
        }
        helpPage = 0;
        categoryIndex = 0;
        partIndex = 0;

        characterImage = null;
        closetImage = null;
        closetOpenImage = null;
        backgroundImage = null;
        handImage = null;
        // Three-row header sheet used by the help, settings and about pages.
        tabsImage = GameData.loadImage("tabs01");

        for (int i = 0; i < partImages.length; i++) {
            partImages[i] = null;
        }

        partsBarImage = null;
        partsImage = null;
        tag1Image = null;

        System.gc();
        dressOptionsOpen = false;
        closetState = 0;
        menuBackgroundImage = GameData.loadImage("menu_bg");
        menuItemsImage = GameData.loadImage("menu");
        // subScreen was set to 0 above, so the main menu shows next.
        screenState = 1;
    }

    // 核心渲染函数：根据screenState切换显示内容
    public void paint(Graphics g) {
        // The clip is reset on every frame because the sub-painters narrow it, and the fill erases
        // the previous frame.
        g.setFont(smallFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (screenState) {
            case 0:
                //开机画面  
                g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                // After 2000 ms the timer is restarted so the second logo also shows for 2 seconds
                // before the cover.
                if (System.currentTimeMillis() - splashStartTime > 2000L) {
                    splashStartTime = System.currentTimeMillis();
                    screenState = 6;
                    splashImage = GameData.loadImage("logo2");
                }
                break;

            case 6:
                //开机画面2
                g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                // No timer reset is needed here because state 3 waits for a key.
                if (System.currentTimeMillis() - splashStartTime > 2000L) {
                    screenState = 3;
                    splashImage = GameData.loadImage("cover");
                }
                break;

            case 1:
                //主菜单画面  
                paintMenu(g);
                break;

            case 2:
                //试装画面  
                paintDressUp(g);
                break;

            case 3:
                //开机声音画面 是否播放声音
                g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                // The prompt stays until keyPressed sees select or a soft key while screenState is
                // 3.
                paintCaption(g, "是否播放声音");
                paintSoftKeys(g, "是", "否");
                break;

            case 5:
                //上传画面  
                paintUpload(g);
                break;
        }

        // 拍照/上传结果提示
        if (toastType > 0) {
            // Type 8 waits 200 ms so the album can paint its loading caption first, then loads the
            // photo inside this paint call.
            if (toastType == 8) {
                if (System.currentTimeMillis() - lastToastMillis > 200L) {
                    loadSavedPhoto(selectedIndex);
                    toastType = 0;
                }
            } else if (System.currentTimeMillis() - lastToastMillis > 1000L) {
                toastType = 0;
            }

        } else if (GameData.status == 2 && System.currentTimeMillis() - lastToastMillis > 1000L) {
            // With no toast on show, upload success finishes on its own once 1000 ms have passed
            // since lastToastMillis. It does the same as a key press in keyPressed: flag the
            // photo, save, and return to the album or the dress-up screen.
            GameData.status = 0;
            photoFlags[selectedIndex] = true;
            writeSaveData();
            if (fromAlbum) {
                resetToMenu();
                enterAlbum();
            } else {
                startGame();
            }
        }

        //支付小框
        controller.updatePayment(g);

    }

    // 菜单分支：绘制主菜单/帮助/设置/关于/相册切换
    void paintMenu(Graphics g) {
        // Draws the page picked by subScreen. For settings, about and help page 1 it then draws
        // the matching row of tabsImage as a header at y 20.
        int cellWidth;
        int cellHeight;
        String s;

        if (subScreen == 0) {
            // 主菜单绘制
            g.drawImage(menuBackgroundImage, screenWidth - menuBackgroundImage.getWidth() >> 1, screenHeight - menuBackgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            int menuX = 144;
            int menuY = 120;
            // menuItemsImage is a sheet of two columns and menuCount rows. The right column holds
            // the highlighted look, which is why the selected row is drawn shifted left by one
            // column.
            cellWidth  = menuItemsImage.getWidth() / 2;
            cellHeight = menuItemsImage.getHeight() / this.menuCount;
			
            for (int index = 0; index < this.menuCount; index++) {
                // The clip sits on row index while the sheet stays at menuY, so the clip exposes
                // sheet row index; with 20-pixel rows, row 2 shows through y 160 to 180.
                g.setClip(menuX, menuY + index * cellHeight, cellWidth, cellHeight);
                if (this.menuCursor == index) {
                    g.drawImage(menuItemsImage, menuX - cellWidth, menuY + index * cellHeight - index * cellHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(menuItemsImage, menuX, menuY + index * cellHeight - index * cellHeight, Graphics.TOP | Graphics.LEFT);
                }
            }

        } else if (subScreen == 2) {

            // 设置画面绘制
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(pageBackgroundImage, screenWidth - pageBackgroundImage.getWidth() >> 1, screenHeight - pageBackgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

            s = "音乐:  开";
            if (!this.musicOn) {
                s = "音乐:  关";
            }
            
            // White text with a black outline, centered horizontally at y 200.
            drawOutlinedText(g, s, 16777215, 0, screenWidth - this.smallFont.stringWidth(s) >> 1, 200);

            // 绘制软键文字
            paintSoftKeys(g, "切换", "返回");
        } else if (subScreen == 3) {
            
            // 关于游戏
            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(pageBackgroundImage, screenWidth - pageBackgroundImage.getWidth() >> 1, screenHeight - pageBackgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            // Loaded on the first paint of this page and dropped when the page is left.
            if (aboutImage == null) {
                aboutImage = GameData.loadImage("about");
            }
            g.drawImage(aboutImage, screenWidth - aboutImage.getWidth() >> 1, (screenHeight - aboutImage.getHeight() >> 1) + 50, Graphics.TOP | Graphics.LEFT);
            paintSoftKeys(g, "开始游戏", "返回");
            
        } else if (subScreen == 1) {

            // 帮助
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (helpImage == null) {
                helpImage = GameData.loadImage("help");
            }

            g.drawImage(pageBackgroundImage, screenWidth - pageBackgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            // Page 0 shows only the background. The first soft key moves to page 1, where the help
            // image appears and the same key starts the game.
            if (helpPage == 0) {
                paintSoftKeys(g, "故事简介", "返回");
            } else {
                paintSoftKeys(g, "开始游戏", "返回");
                g.drawImage(helpImage, screenWidth - helpImage.getWidth() >> 1, (screenHeight - helpImage.getHeight() >> 1) + 50, Graphics.TOP | Graphics.LEFT);
            }

        } else if (subScreen == 4) {
            paintAlbum(g);
        }

        // The header shows row subScreen - 1 of the three-row sheet: settings row 1, about row 2,
        // help page 1 row 0. With a 60-pixel sheet, about draws it at y 20 - 40 = -20, so the
        // 20-pixel clip at y 20 shows rows 40 to 59.
        if (subScreen >= 2 && subScreen <= 3) {
            g.setClip(0, 20, tabsImage.getWidth(), tabsImage.getHeight() / 3);
            g.drawImage(tabsImage, 0, 20 - ((subScreen - 1) * tabsImage.getHeight() / 3), Graphics.TOP | Graphics.LEFT);

        } else if (subScreen >= 1 && helpPage == 1) {
            g.setClip(0, 20, tabsImage.getWidth(), tabsImage.getHeight() / 3);
            g.drawImage(tabsImage, 0, 20 - ((subScreen - 1) * tabsImage.getHeight() / 3), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 上传记录绘制
     *
     * @param g
     */
    // 上传界面：显示并编辑上传信息，并展示上传状态
    void paintUpload(Graphics g) {
        //背景清背景，防止动画剩的东西
        g.setClip(0, 0, screenWidth, screenHeight);

        // Character and hand are reloaded here because the upload screen can be reached from the
        // album after resetToMenu has dropped them.
        if (characterImage == null) {
            characterImage = GameData.loadImage("character");
        }
        // The background slot stays at its own position and the other slots shift 130 pixels
        // right, so the outfit sits beside the form.
        paintPartSlot(g, slotIds[0], 0, 0);
        g.drawImage(characterImage, 150, 30, Graphics.TOP | Graphics.LEFT);

        for (int i = 1; i < slotIds.length; i++) {
            paintPartSlot(g, slotIds[i], 130, 0);
        }
        
        if (handImage == null) {
            handImage = GameData.loadImage("hand");
        }
        g.drawImage(handImage, 196, 141, Graphics.TOP | Graphics.LEFT);

        // starsImage is loaded by openUpload, so this screen must be entered through it.
        g.drawImage(starsImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(g, "上传至官网", 0xffffff, 0, 4, starsImage.getHeight() + 15);

        int x = 4;
        int y = 135;
        int dy = 24; //行距
        g.setColor(0);

        g.drawString("名字:", x, y, Graphics.TOP | Graphics.LEFT);
        g.drawRect(1, y + dy - 2, 134, smallFont.getHeight() + 4);
        g.drawString(" " + GameData.userName, x, y + dy, Graphics.TOP | Graphics.LEFT);

        g.drawString("电话号码:", x, y + dy * 2, Graphics.TOP | Graphics.LEFT);
        g.drawRect(1, y + dy * 3 - 2, 134, smallFont.getHeight() + 4);
        g.drawString(" " + GameData.phoneNumber, x, y + dy * 3, Graphics.TOP | Graphics.LEFT);

        g.drawString("Mail:", x, y + dy * 4, Graphics.TOP | Graphics.LEFT);
        g.drawRect(1, y + dy * 5 - 2, 134, smallFont.getHeight() + 4);
        g.drawString(" " + GameData.email, x, y + dy * 5, Graphics.TOP | Graphics.LEFT);

        // Status 1 shows a wait caption, 2 success and 3 a retry prompt; keyPressed handles keys
        // for these before this screen's own handler. Status 3 returns early so the option list
        // does not cover the yes and no keys.
        if (GameData.status == 1) {
            paintCaption(g, "上传中请稍侯");
        } else if (GameData.status == 2) {
            paintCaption(g, "上传成功");
        } else if (GameData.status == 3) {
            paintCaption(g, "上传失败,再尝试一次？");
            paintSoftKeys(g, "是", "否");
            return;
        }

        if (!optionsOpen) {
            paintSoftKeys(g, "选项", "取消");
        } else {
            paintOptionList(g, uploadOptions, optionsOpen, optionIndex);
        }
    }

    /**
     * Closes the list, then acts on optionIndex: 0 uploads, 1 opens the input form, and any other
     * value clears the profile.
     */
    void activateUploadOption() {
        optionsOpen = false;
        if (optionIndex == 0) {
            //上传
            if (!(GameData.userName.length() > 0 && GameData.phoneNumber.length() > 1)) {
                // Upload first asks for details unless there is a name and a phone number of at
                // least two characters.
                InputForm inputForm = new InputForm(MIDlet1.instance, this);
                Display.getDisplay(MIDlet1.instance).setCurrent(inputForm);
            } else {
                uploadRecord();
            }
        } else if (optionIndex == 1) {
            //修改数据
            InputForm inputForm = new InputForm(MIDlet1.instance, this);
            Display.getDisplay(MIDlet1.instance).setCurrent(inputForm);

        } else {
            //清除数据
            GameData.phoneNumber = "";
            // Clearing changes only the fields in memory; they reach the record store at the next
            // writeSaveData.
            GameData.userName = "";
            GameData.email = "";
        }
    }

    void saveSelection() {
        // With nothing worn, the earlier selection is left untouched; otherwise it is rebuilt from
        // the item codes in wear order.
        if (placedItems.size() > 0) {
            savedSelection = null;
            savedSelection = new int[placedItems.size()];
            for (int i = 0; i < placedItems.size(); i++) {
                DressItem dClothing = (DressItem) placedItems.elementAt(i);
                savedSelection[i] = dClothing.getItemCode();
            }
        }
    }

    // 上传选项：处理用户选择的上传/修改/清除操作
    void handleUploadKey(int keyCode) {
        // Up and down move optionIndex with wrap-around even while the list is closed. Select acts
        // only when the list is open, and the left soft key first opens it, then activates.
        switch (keyCode) {
            case DressingCanvas.KEY_UP:
            case DressingCanvas.KEY_NUM2:
                this.optionIndex--;
                if (this.optionIndex < 0) {
                    this.optionIndex = this.uploadOptions.length - 1;
                }
                break;

            case DressingCanvas.KEY_SELECT:
            case DressingCanvas.KEY_NUM5:
                if (optionsOpen) {
                    activateUploadOption();
                }
                break;

            case DressingCanvas.KEY_DOWN:
            case DressingCanvas.KEY_NUM8:
                this.optionIndex++;
                if (this.optionIndex > this.uploadOptions.length - 1) {
                    this.optionIndex = 0;
                }
                break;

            case DressingCanvas.KEY_SOFT_LEFT:
                if (!optionsOpen) {
                    this.optionsOpen = true;
                } else {
                    activateUploadOption();
                }
                break;

            case DressingCanvas.KEY_SOFT_RIGHT:
                if (this.optionsOpen) {
                    this.optionsOpen = false;
                } else {
                    //返回
                    starsImage = null;
                    // Leaving returns to where the upload began; starsImage is dropped first so
                    // openUpload reloads it next time.
                    if (fromAlbum) {
                        resetToMenu();
                        enterAlbum();
                    } else {
                        startGame();
                    }
                }
                break;
        }
    }

    /**
     * 相册画面绘制，用于选择历史试装
     *
     * @param g
     */
    // 相册画面：显示已保存形象缩略图并支持切换与管理
    void paintAlbum(Graphics g) {
        //背景清背景，防止动画剩的东西
        g.setClip(0, 0, screenWidth, screenHeight);

        // Images are loaded on demand because the album is entered from the menu state, where
        // resetToMenu has dropped the character and hand.
        if (photoFrameImage == null) {
            photoFrameImage = GameData.loadImage("photok");
        }
        if (characterImage == null) {
            characterImage = GameData.loadImage("character");
        }
        // While a photo load is pending (toast 8) only the caption is drawn, since placedItems has
        // just been cleared.
        if (toastType == 8) {
            paintCaption(g, "载入照片中……");

        } else {
            // The outfit is drawn 70 pixels right of its dress-up position, with the character at
            // x 90.
            paintPartSlot(g, slotIds[0], 0, 0);
            g.drawImage(characterImage, 90, 30, Graphics.TOP | Graphics.LEFT);

            for (int i = 1; i < slotIds.length; i++) {
                paintPartSlot(g, slotIds[i], 70, 0);
            }
            
            if (handImage == null) {
                handImage = GameData.loadImage("hand");
            }
            g.drawImage(handImage, 136, 141, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(photoFrameImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (!savedPhotos.isEmpty()) {

            // The delete confirmation replaces the options, counter and tabs, and returns before
            // the back label is drawn.
            if (confirmDelete) {
                paintCaption(g, "确定删除");
                paintSoftKeys(g, "是", "否");
                return;
            }

            if (!albumOptionsOpen) {
                drawOutlinedText(g, "选项", 0xffffff, 0x000000, 0, 300);
            } else {
                paintOptionList(g, albumOptions, albumOptionsOpen, albumOptionIndex);
            }

            drawOutlinedText(g, (selectedIndex + 1) + "/" + savedPhotos.size(), 0xffffff, 0x000000, 105, 300);

            // albumTabsImage has three rows of one third of its height each. The clip shows the
            // first row, or the first two once this photo is uploaded; with a 60-pixel sheet the
            // clip is 20 or 40 pixels tall.
            g.setClip(screenWidth - albumTabsImage.getWidth(), 5, albumTabsImage.getWidth(), albumTabsImage.getHeight() / 3);
            if (photoFlags[selectedIndex]) {
                g.setClip(screenWidth - albumTabsImage.getWidth(), 5, albumTabsImage.getWidth(), albumTabsImage.getHeight() * 2 / 3);
            }
            g.drawImage(albumTabsImage, screenWidth - albumTabsImage.getWidth(), 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            paintCaption(g, "暂无相片");
        }
        // Only the back label is drawn here; the options label above takes the left corner.
        paintSoftKeys(g, null, "返回");

        // Toasts 5 and 4 are painted last so they sit over the album.
        if (toastType == 5) {
            paintCaption(g, "该照片上传过");
        } else if (toastType == 4) {
            paintCaption(g, "已删除");
        }
    }

    // 底部弹出的选项列表，选中项带箭头
    void paintOptionList(Graphics g, String[] options, boolean open, int selected) {
        // The list hangs from the bottom edge at 20 pixels per row: three options start at y 260,
        // four at y 240. The clip width is the first option's width times 3, plus 12.
        int top = screenHeight - options.length * 20;
        g.setClip(0, top, smallFont.stringWidth(options[0]) * 3 + 12, options.length * 20);
        for (int i = 0; i < options.length; i++) {
            g.drawImage(rowBackgroundImage, 0, top + i * rowBackgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            // The selected row also gets the arrow image and swapped text colors.
            // rowBackgroundImage and arrowSelectImage are loaded by paintRowBackground.
            if (i == selected) {
                g.drawImage(arrowSelectImage, 0, top + i * 20, Graphics.TOP | Graphics.LEFT);
                GameData.drawOutlinedText(g, options[i], -1, 0, 15, top + i * 20);
            } else {
                GameData.drawOutlinedText(g, options[i], 0, -1, 15, top + i * 20);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        paintSoftKeys(g, null, "取消");
    }

    void confirmSelect() {
        // With the confirmation on show, select deletes the current photo. Otherwise the first
        // press opens the option list and the second acts on albumOptionIndex.
        if (confirmDelete) {
            clearItems();
            savedPhotos.removeElementAt(selectedIndex);
            // The later photos move down one position, and their upload flags with them.
            System.arraycopy(photoFlags, selectedIndex + 1, photoFlags, selectedIndex, photoFlags.length - selectedIndex - 1);
            // Example: deleting photo 1 of 5 moves flags 2 to 7 into positions 1 to 6 and clears
            // flag 7.
            photoFlags[photoFlags.length - 1] = false;
            writeSaveData();
            if (!savedPhotos.isEmpty()) {
                // The view steps back to the previous photo, staying at 0 when the first was
                // deleted, and loads it. placedItems was cleared above, so the load starts from
                // nothing.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                loadSavedPhoto(selectedIndex);
            }
            showToast(4);
            confirmDelete = false;
            return;
        }
        if (!savedPhotos.isEmpty()) {
            if (!albumOptionsOpen) {
                albumOptionsOpen = true;
            } else {
                albumOptionsOpen = false;
                if (albumOptionIndex == 0) {
                    confirmDelete = true;        
                } else if (albumOptionIndex == 2) {
                    //上传
                    if (photoFlags[selectedIndex]) {
                        // An uploaded photo cannot be uploaded again; toast 5 says so.
                        showToast(5);
                    } else {
                        fromAlbum = true;
                        openUpload();
                    }
                } else {
                    //进入游戏
                    stopMusic();
                    // startGame rebuilds the outfit from savedSelection or the first background,
                    // so the photo on view is not carried into the game.
                    startGame();
                }
            }
        }
    }

    /**
     * Starts the toast timer; paint clears the message after 1000 ms, or after 200 ms for type 8.
     */
    void showToast(int type) {
        lastToastMillis = System.currentTimeMillis();
        toastType = type;
    }

    /**
     * Loads the image paintUpload needs before switching to state 5.
     */
    void openUpload() {
        if (starsImage == null) {
            starsImage = GameData.loadImage("lstars");
        }
        screenState = 5;
    }

    /**
     * 绘制各种能量条，以及正反面镜像显示
     *
     * @param g 图层对象
     * @param type 能量条类型
     */
    public void paintEnergyBars(Graphics g, int type) {
        // Picks which 24-pixel rows of the eb sheet go at the bottom-left and bottom-right
        // corners, at y 296; mirrored swaps the sides for types 0, 2 and 3 and for the default
        // case. Type 2 unmirrored, for example, puts row 4 on the left and row 5 on the right.
        if (energyBarImage == null) {
            energyBarImage = GameData.loadImage("eb");
        }

        int y = screenHeight - 24;
        if (type == 3) {
            if (mirrored) {
                paintEnergyBar(g, 0, 0, y);
            } else {
                paintEnergyBar(g, 0, screenWidth - energyBarImage.getWidth(), y);
            }

        } else if (type == 0) {
            if (mirrored) {
                paintEnergyBar(g, 0, 0, y);
                paintEnergyBar(g, 2, screenWidth - energyBarImage.getWidth(), y);
            } else {
                paintEnergyBar(g, 2, 0, y);
                paintEnergyBar(g, 0, screenWidth - energyBarImage.getWidth(), y);
            }

        } else if (type == 2) {
            if (mirrored) {
                paintEnergyBar(g, 5, 0, y);
                paintEnergyBar(g, 4, screenWidth - energyBarImage.getWidth(), y);
            } else {
                paintEnergyBar(g, 4, 0, y);
                paintEnergyBar(g, 5, screenWidth - energyBarImage.getWidth(), y);
            }

        } else if (type == 5) {
            paintEnergyBar(g, 6, 0, y);
            paintEnergyBar(g, 0, screenWidth - energyBarImage.getWidth(), y);

        } else if (type == 6) {
            paintEnergyBar(g, 7, screenWidth - energyBarImage.getWidth(), y);

        } else if (mirrored) {
            paintEnergyBar(g, 0, 0, y);
            paintEnergyBar(g, 1, screenWidth - energyBarImage.getWidth(), y);
        } else {
            paintEnergyBar(g, 1, 0, y);
            paintEnergyBar(g, 0, screenWidth - energyBarImage.getWidth(), y);
        }
    }

    /**
     * 绘制一个能量条
     */
    private void paintEnergyBar(Graphics g, int num, int x, int y) {
        if (energyBarImage == null) {
            energyBarImage = GameData.loadImage("eb");
        }

        int height = 24;

        g.setClip(x, y, energyBarImage.getWidth(), height);
        // The clip shows one 24-pixel band and the sheet is shifted up num bands, so num 5 draws
        // the sheet at y - 120 and shows its rows 120 to 143.
        g.drawImage(energyBarImage, x, y - num * height, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void paintCaption(Graphics g, String message) {
        // Messages wider than 224 pixels split at the middle character into two centered lines at
        // y 150 and 170, over two row backgrounds; shorter ones sit on one line at y 170. A
        // 10-character message splits 5 and 5.
        if (smallFont.stringWidth(message) > screenWidth - 16) {
            paintRowBackground(g, 145);
            paintRowBackground(g, 172);
            drawOutlinedText(g, message.substring(0, message.length() / 2), 0xffffff, 0, screenWidth - smallFont.stringWidth(message.substring(0, message.length() / 2)) >> 1, 150);
            drawOutlinedText(g, message.substring(message.length() / 2, message.length()), 0xffffff, 0, screenWidth - smallFont.stringWidth(message.substring(message.length() / 2, message.length())) >> 1, 170);
        } else {
            paintRowBackground(g, 165);
            drawOutlinedText(g, message, 0xffffff, 0, screenWidth - smallFont.stringWidth(message) >> 1, 170);
        }
    }

    public static void drawOutlinedText(Graphics gActual, String string, int color, int fillColor, int x, int y) {
        // The outline comes first: the text in fillColor shifted one pixel each way, then the text
        // in color on top. The Graphics is left set to color.
        gActual.setColor(fillColor);
        gActual.drawString(string, x + 1, y, Graphics.TOP | Graphics.LEFT);
        gActual.drawString(string, x - 1, y, Graphics.TOP | Graphics.LEFT);
        gActual.drawString(string, x, y + 1, Graphics.TOP | Graphics.LEFT);
        gActual.drawString(string, x, y - 1, Graphics.TOP | Graphics.LEFT);
        gActual.setColor(color);
        gActual.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 游戏主画面，即试装画面
     *
     * @param graphics
     */
    // 试装画面：展示角色形象与衣物选择，处理滚动与切换
    void paintDressUp(Graphics graphics) {
        // Drawing order sets the layering: background slot, character, closet, the other slots,
        // hand, tab bar, open closet contents, sub-tab labels, messages and prompts.
        paintPartSlot(graphics, this.slotIds[0], 0, 0);
        graphics.drawImage(this.characterImage,
                10,
                offsetY + 30,
                Graphics.TOP | Graphics.LEFT);

        // An open closet first gets a white panel, offset 10 pixels right, under the open-door
        // image.
        if (closetState == 1) {
            graphics.setColor(0xffffff);
            graphics.fillRect(closetX + 10, closetY - 2,
                    closetImage.getWidth(), closetImage.getHeight() + 3);
        }

        graphics.drawImage(closetImage, closetX, closetY,
                Graphics.TOP | Graphics.LEFT);
        if (closetState == 1) {
            graphics.drawImage(closetOpenImage, closetX, closetY,
                    Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 1; i < this.slotIds.length; i++) {
            paintPartSlot(graphics, this.slotIds[i], -10, 0);
        }

        // x is offsetX + 66 = 56.
        graphics.drawImage(this.handImage,
                offsetX + 66,
                141,
                Graphics.TOP | Graphics.LEFT);

        // The four bar images load together on the first frame; only partsImage is tested.
        if (partsImage == null) {
            partsImage = GameData.loadImage("parts");
            partsBarImage = GameData.loadImage("parts_bar");
            tag1Image = GameData.loadImage("tag1");
            tag2Image = GameData.loadImage("tag2");
        }

        int tabY = 5;
        // Tab spacing is the bar width divided by the number of categories, minus 1; a 210-pixel
        // bar with seven categories gives 29.
        int tabStep = partsBarImage.getWidth() / GameData.categoryNames.length - 1;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        int barX = screenWidth - partsBarImage.getWidth();
        graphics.drawImage(partsBarImage, barX, tabY,
                Graphics.TOP | Graphics.LEFT);

        // The rounded frame marks the tab bar as focused while the closet is closed.
        if (this.closetState == 0) {
            graphics.drawRoundRect(barX, tabY,
                    partsBarImage.getWidth() + 2,
                    partsBarImage.getHeight() - 1,
                    10, 10);
        }

        barX += 6;
        tabY += 4;

        // partsImage has one column per category and two rows. Each tab clips to its own column
        // and shifts the sheet left by i columns, and the selected tab shows the lower row by
        // drawing the sheet half its height higher.
        for (int i = 0; i < GameData.categoryNames.length; i++) {
            graphics.setClip(barX + i * tabStep, tabY,
                    partsImage.getWidth() / GameData.categoryNames.length,
                    partsImage.getHeight() / 2);
            if (categoryIndex == i) {
                graphics.drawImage(partsImage,
                        barX + i * tabStep
                        - i * partsImage.getWidth() / GameData.categoryNames.length,
                        tabY - partsImage.getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(partsImage,
                        barX + i * tabStep
                        - i * partsImage.getWidth() / GameData.categoryNames.length,
                        tabY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Closet contents are drawn for closetState 1 and 2.
        if (closetState != 0) {
            paintClosetItems(graphics);
        }

        if (closetState == 2 || !placedItems.isEmpty()) {

        }

        paintTabLabels(graphics, barX, tabY, tabStep);
        layoutAlbum();

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Toast messages go over the scene but under the prompts below.
        if (this.toastType == 1) {
            paintCaption(graphics, "相簿已满，请到相簿清出空间后再拍照");
        } else if (this.toastType == 2) {
            paintCaption(graphics, "拍照完成");
        } else if (this.toastType == 6) {
            paintCaption(graphics, "该造型已经拍过了");
        } else if (this.toastType == 7) {
            paintCaption(graphics, "已拍照 若要上传请至相簿");
        }

        if (confirmShoot) {
            paintCaption(graphics, "是否拍照");
            paintSoftKeys(graphics, "是", "否");
        } else if (!dressOptionsOpen && !confirmReturn && !backgroundMode) {
            paintSoftKeys(graphics, "选项", "返回");
        }

        // In background mode the method returns here, so the option list and the return prompt are
        // not drawn.
        if (backgroundMode) {
            paintSoftKeys(graphics, "切换背景", "继续游戏");
            return;
        }

        if (dressOptionsOpen) {
            paintOptionList(graphics, dressOptions, dressOptionsOpen, dressOptionIndex);
        }

        if (confirmReturn) {
            paintSoftKeys(graphics, "是", "否");
            paintCaption(graphics, "是否返回选单");
        }

    }

    /**
     * Draws the rb image twice, at x 0 and x 120, as the band behind a caption line. rb and arr
     * are loaded here, and paintOptionList relies on them.
     */
    void paintRowBackground(Graphics g, int y) {
        if (energyBarImage == null) {
            rowBackgroundImage = GameData.loadImage("rb");
            arrowSelectImage = GameData.loadImage("arr");
        }

        g.drawImage(rowBackgroundImage, 0, y,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(rowBackgroundImage, 120, y,
                Graphics.TOP | Graphics.LEFT);
    }

    void paintSoftKeys(Graphics g, String leftText, String rightText) {
        // A null label is skipped. The right label is right-aligned 4 pixels from the edge, and
        // both sit at y 300.
        if (leftText != null) {
            GameData.drawOutlinedText(g, leftText, 0xffffff, 0, 4, 300);
        }
        if (rightText != null) {
            GameData.drawOutlinedText(g, rightText, 0xffffff, 0, screenWidth - smallFont.stringWidth(rightText) - 4, 300);
        }
    }

    void paintTabLabels(Graphics g, int barX, int tabY, int step) {
        // The sub-tab labels hang below the selected tab, 9 pixels left of its column and 20
        // pixels below the tab row.
        int x = barX + categoryIndex * step - 9;
        int y = tabY + 20;

        for (int i = 0; i < GameData.subcategoryNames[categoryIndex].length; i++) {
            if (i == partIndex) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0);
            }

            // The first label uses tag1 with its text 11 pixels down, the rest use tag2 with text
            // 5 pixels down. Each moves y by its own tag height, so the list stacks without gaps.
            if (i == 0) {
                g.drawImage(this.tag1Image, x, y,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(GameData.subcategoryNames[categoryIndex][i],
                        x + 2, y + 11,
                        Graphics.TOP | Graphics.LEFT);
                y += this.tag1Image.getHeight();
            } else {
                g.drawImage(this.tag2Image, x, y,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(GameData.subcategoryNames[categoryIndex][i],
                        x + 1, y + 5,
                        Graphics.TOP | Graphics.LEFT);
                y += this.tag2Image.getHeight();
            }
        }
    }

    void paintClosetItems(Graphics g) {
        int drawY;
        int highlightX;
        int highlightY;
        g.setColor(0xff);
        // Nothing is drawn when the sub-tab's file had no entries.
        if (closetItems == null) {
            return;
        }
        
        // The clip stops 20 pixels above the closet's bottom, where the counter is drawn after the
        // clip is reset.
        g.setClip(closetX, closetY, closetImage.getWidth(), closetImage.getHeight() - 20);
        this.itemX = this.closetX + 12;
        this.itemY = this.closetY;
        highlightX = 0;
        highlightY = 0;

        try {
            // Three cells 49 pixels apart show closetItems from scrollStart on, wrapping past the
            // end. With five items and scrollStart 4 the cells are 4, 0 and 1, so closetIndex 0
            // sits in the middle.
            int step = 49;
            int maxVisible = 3;  //可见 3 张
            int heightPerItem = 160;
            int posX = 0;                         //当前绘制 X
            int startIdx = this.scrollStart;

            //遍历相册框
            int cellIndex = startIdx;  //当前可见的第一张候选的索引。
            while (cellIndex < startIdx + maxVisible) {
                int actualIdx = cellIndex;
                if (cellIndex > closetItems.length - 1) {
                    actualIdx = cellIndex % closetItems.length; // 相当于取模
                }

                //激活部件
                int drawX = itemX + posX + (step - partImages[partMap[categoryIndex][partIndex]].getWidth() >> 1); //X坐标
                // Each frame is centered in its 49-pixel cell; a 40-pixel frame in the first cell
                // lands at closetX + 12 + 4. The x never goes below closetX + 12.
                if (drawX < closetX + 12) {
                    drawX = closetX + 12;
                }
                // Frames are centered in a 160-pixel band below closetY, then raised 8 pixels.
                drawY = itemY + (heightPerItem - partImages[partMap[categoryIndex][partIndex]].getHeight()) / 2 - 8;

                //选中的窗口
                if (actualIdx == closetIndex) {
                    // The highlighted cell is not drawn in the loop. Its position, raised 15
                    // pixels, is kept so it can be drawn after the other cells and end up on top.
                    highlightX = drawX;
                    highlightY = drawY - 15;
                } else {
                    g.drawImage(partImages[partMap[categoryIndex][partIndex]], drawX, drawY,
                            Graphics.TOP | Graphics.LEFT);
                    closetItems[actualIdx].draw(g, drawX - 20 + partOffsets[partMap[categoryIndex][partIndex]][0],
                            drawY - 30 + partOffsets[partMap[categoryIndex][partIndex]][1]);
                }
                
                
                posX += step;
                cellIndex++;
            }
            
            //聚焦窗口
            g.drawImage(partImages[partMap[categoryIndex][partIndex]], highlightX, highlightY, Graphics.TOP | Graphics.LEFT);
            closetItems[closetIndex].draw(g, highlightX - 20 + partOffsets[partMap[categoryIndex][partIndex]][0],
                    highlightY - 30 + partOffsets[partMap[categoryIndex][partIndex]][1]);

            g.setColor(0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The counter shows the highlighted position, counted from one, over the number of
            // frames.
            g.drawString(new StringBuffer().append(closetIndex + 1).append("/").append(closetItems.length).toString(),
                    closetX + closetImage.getWidth() / 2 - 4,
                    closetY + closetImage.getHeight() - 18,
                    Graphics.TOP | Graphics.LEFT);

        } catch (Exception ex) {
            // Any exception while drawing is printed, and the rest of the closet is skipped for
            // this frame.
            ex.printStackTrace();
        }
    }

    // 绘制角色形象：根据当前配置展示指定部件
    void paintPartSlot(Graphics g, int targetId, int baseX, int baseY) {
        for (int i = 0; i < this.placedItems.size(); i++) {
            DressItem dClothing = (DressItem) this.placedItems.elementAt(i);
            // A worn item belongs to slot category * 100 + subcategory - 10. Category 16 with
            // subcategory 10 gives 1600, the first slotIds entry.
            int code = dClothing.getCategory() * 100 + dClothing.getSubcategory() - 10;
            if (code == targetId) {
                // In the background slot, items whose code ends in 00 or 01 are tiled over the
                // screen; other items draw once at the given offset.
                if (targetId == this.slotIds[0] && dClothing.getItemCode() % 100 < 2) {
                    paintItemGrid(g, dClothing);
                } else {
                    dClothing.draw(g, baseX, baseY);
                }
            }
        }
    }

    // 平铺绘制：把部件按网格铺满画面
    void paintItemGrid(Graphics g, DressItem item) {
        // Grid cells are 30 pixels wide and 40 pixels tall.
        for (int row = 0; row < this.gridRows; row++) {
            for (int col = 0; col < this.gridCols; col++) {
                item.drawAt(g, col * 30, row * 40);
            }
        }
    }

    /**
     * 去掉角色身上的装饰
     */
    // 清空角色部件：只保留底图部件，移除其余服装
    public void keepOnlyBackground() {
        DressItem item = null;
        // Only items in the background slot survive; if several share it, the last one found is
        // kept.
        for (int i = 0; i < this.placedItems.size(); i++) {
            DressItem dClothing = (DressItem) this.placedItems.elementAt(i);
            int code = dClothing.getCategory() * 100 + dClothing.getSubcategory() - 10;
            if (code != this.slotIds[0]) {
                dClothing.release();
                dClothing = null;
            } else {
                item = dClothing;
            }
        }
        // The vector is emptied and the kept item is added back.
        this.placedItems.removeAllElements();
        this.placedItems.addElement(item);
        System.gc();
    }

    /**
     * 清除角色身上的装饰
     */
    // 清空全部部件：释放图片资源并重置状态
    public void clearItems() {
        // release is called on each item before the vector is emptied, then the collector is asked
        // to run.
        for (int i = 0; i < this.placedItems.size(); i++) {
            DressItem dClothing = (DressItem) this.placedItems.elementAt(i);
            dClothing.release();
            dClothing = null;
        }
        this.placedItems.removeAllElements();
        System.gc();
    }

    /**
     * 载入装饰品滚动条上的物品图片集合
     *
     * @param name 资源文件名
     * @return 是否载入成功
     */
    // 载入物品帧：解析文件并建立显示信息
    public boolean loadClosetItems(String name) {
        try {
            // The previous sub-tab's frames are released before the new file replaces the array.
            if (closetItems != null) {
                for (int i = 0; i < closetItems.length; i++) {
                    if (closetItems[i] != null) {
                        closetItems[i].release();
                        closetItems[i] = null;
                    }
                }
            }

            // File layout: one signed byte holding the entry count, then for each entry an int
            // length followed by the entry that DressItem.read consumes. The count must be 1 to
            // 127; any other value leaves closetItems null and returns false.
            InputStream is = this.getClass().getResourceAsStream("/image/" + name + ".bin");
            DataInputStream ds = new DataInputStream(is);

            //获得图片头文件 
            byte itemCount = ds.readByte();

            //第一个字节确定有效数据的长度  
            if (itemCount < 1) {
                closetItems = null;
                return false;
            } else {
                closetItems = new DressItem[itemCount];
                for (int i = 0; i < closetItems.length; i++) {
                    closetItems[i] = new DressItem();
                    ds.readInt(); // the entry length; the whole entry is read
                    closetItems[i].read(ds);
                }
            }
            ds.close();
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * 载入背景物品图片
     *
     * @return 是否载入成功
     */
    // 载入物品图片：读取背景物品的可视化资源
    public boolean loadGoods() {
        try {
            // Same layout as the closet files, read from the fixed background file into
            // goodsItems.
            if (goodsItems != null) {
                for (int i = 0; i < goodsItems.length; i++) {
                    if (goodsItems[i] != null) {
                        goodsItems[i].release();
                        goodsItems[i] = null;
                    }
                }
            }
            InputStream is = this.getClass().getResourceAsStream("/image/goods_6_0.bin");
            DataInputStream ds = new DataInputStream(is);

            //获得图片头文件 
            byte itemCount = ds.readByte(); //第一个字节确定有效数据的长度  

            if (itemCount < 1) {
                goodsItems = null;
                return false;
            } else {
                goodsItems = new DressItem[itemCount];
                for (int i = 0; i < goodsItems.length; i++) {
                    goodsItems[i] = new DressItem();
                    ds.readInt(); // the entry length; the whole entry is read
                    goodsItems[i].read(ds);
                }
            }
            ds.close();
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    // 分类切换：在物品大类间前后切换
    void nextTab() {
        // Tabs wrap around at both ends of GameData.categoryNames.
        ++categoryIndex;
        if (categoryIndex >= GameData.categoryNames.length) {
            categoryIndex = 0;
        }
    }

    void previousTab() {
        categoryIndex--;
        if (categoryIndex < 0) {
            categoryIndex = GameData.categoryNames.length - 1;
        }
    }

    // 打开存档：存档不存在时新建
    private void initSaveData() {
        // Opening with createIfNecessary false fails when the store does not exist yet; the catch
        // then creates it and writes a fresh record.
        try {
            try {
                // 载入记录
                recordStore = RecordStore.openRecordStore(saveName, false);
                readSaveData();
                recordStore.closeRecordStore();
            } catch (Exception e) {
                // 初始化记录
                recordStore = RecordStore.openRecordStore(saveName, true);
                // Default record in the layout readSaveData expects: zero photos, eight false
                // upload flags, the three profile strings, then the controller's state.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                    dataOutputStream.writeByte(0);

                    // 初始化相册上传标志
                    for (int i = 0; i < photoFlags.length; i++) {
                        dataOutputStream.writeBoolean(false);
                    }

                    dataOutputStream.writeUTF(GameData.userName);
                    dataOutputStream.writeUTF(GameData.phoneNumber);
                    dataOutputStream.writeUTF(GameData.email);
                    controller.writeState(dataOutputStream);
                    byte b[] = byteArrayOutputStream.toByteArray();

                    // On a new store this first record gets id 1, the id every later read and
                    // write uses.
                    recordStore.addRecord(b, 0, b.length);
                    dataOutputStream.close();
                    dataOutputStream = null;
                    byteArrayOutputStream.close();
                    byteArrayOutputStream = null;

                } catch (IOException ex) {
                    System.out.println("error in writeBoolean" + ex);
                }
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    // 载入保存的照片原始图片
    // 载入已保存形象：恢复照片对应的衣物与角色状态
    void loadSavedPhoto(int index) {
        // Appends the photo's items to placedItems without clearing it, so callers clear it first.
        int[] imgIds = (int[]) savedPhotos.elementAt(index);//获得所有物品图片的码值
        for (int i = 0; i < imgIds.length; i++) {
            loadItemImage(imgIds[i]); //根据物品码值获得该单个图片
        }
    }

    void loadItemImage(int targetId) {
        // Item code layout: the ten-thousands digit names the category file, the last digit of the
        // hundreds pair names the sub-tab file, and the last two digits give the entry index. Code
        // 10203 reads entry 3 of goods_1_2.bin.
        String fname = "goods_" + ((targetId / 10000) % 10) + "_" + ((targetId / 100) % 100 % 10);
        try {
            InputStream is = this.getClass().getResourceAsStream("/image/" + fname + ".bin");
            DataInputStream ds = new DataInputStream(is);
            byte itemCount = ds.readByte();
            int targetIndex = targetId % 100;  //物品码后两位为文件中的序号
            for (int i = 0; i < itemCount; i++) {  //不停的遍历文件获取数据，直到获得与目标图片一致的ID
                // Each entry's length prefix lets non-matching entries be skipped without parsing
                // them; when the index is past the count, nothing is added.
                int entryLength = ds.readInt();
                if (i == targetIndex) {
                    DressItem dClothing = new DressItem();
                    dClothing.read(ds);
                    // The item goes straight into placedItems, bypassing addItem's slot
                    // replacement and its reset of savedFlag.
                    this.placedItems.addElement(dClothing);
                    ds.close();
                    is.close();
                    return;
                }
                ds.skip(entryLength);
            }
            ds.close();
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 进入相册：切换到相册界面并加载所需图片
    void enterAlbum() {
        // Assumes screenState is already 1; callers either are in the menu already or call
        // resetToMenu first.
        subScreen = 4;
        if (albumTabsImage == null) {
            albumTabsImage = GameData.loadImage("tabs02");
        }
        // The save is read again so savedPhotos and photoFlags match the record store.
        reloadSave();
        if (!savedPhotos.isEmpty()) {
            loadSavedPhoto(selectedIndex);
        }
        playMusic();
    }

    // 读取保存数据：从存储中恢复相册与配置
    void readSaveData() {
        try {
            // Record 1 layout: a photo count byte, then for each photo an item count byte and that
            // many int codes, then eight upload flags, name, phone, email, and the controller's
            // own data.
            byte[] b = recordStore.getRecord(1);  //获得存档信息 
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                //存档个数
                byte numSavedPhotos = dataInputStream.readByte();
                // savedPhotos is replaced, not appended to.
                savedPhotos = new Vector();

                for (int i = 0; i < numSavedPhotos; i++) {
                    //获得该存档中装备物品的个数
                    int[] imgIds = new int[dataInputStream.readByte()];

                    //获得每件装备的物品码
                    for (int j = 0; j < imgIds.length; j++) {
                        imgIds[j] = dataInputStream.readInt();
                    }
                    savedPhotos.addElement(imgIds);//遍历每一个存档 
                }

                for (int i = 0; i < photoFlags.length; i++) {
                    photoFlags[i] = dataInputStream.readBoolean();
                }
                GameData.userName = dataInputStream.readUTF();
                GameData.phoneNumber = dataInputStream.readUTF();
                GameData.email = dataInputStream.readUTF();
                // An IOException partway through leaves the fields read so far in place.
                controller.readState(dataInputStream);
                dataInputStream.close();
                byteArrayInputStream.close();
            } catch (IOException ex) {
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * 重新读取存档
     */
    private void reloadSave() {
        try {
            recordStore = RecordStore.openRecordStore(saveName, false);//打开记录 
            readSaveData();
            recordStore.closeRecordStore();  //关闭存档
        } catch (RecordStoreException e) {
        }
    }

    // 写入配置：将当前设置持久化
    public void writeSaveData() {
        try {
            // The store must already exist, which the constructor's initSaveData ensures;
            // setRecord below replaces record 1 whole.
            recordStore = RecordStore.openRecordStore(saveName, false);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                // 存档数
                dataOutputStream.writeByte(savedPhotos.size());
                // Counts are written as single bytes; savePhoto's check keeps the photo count
                // within 8.
                for (int i = 0; i < savedPhotos.size(); i++) {
                    // 每个存档的装备数
                    int[] imgIds = (int[]) savedPhotos.elementAt(i);
                    dataOutputStream.writeByte(imgIds.length);
                    // 存储所有的物品码值，用以重建存档头像  
                    for (int j = 0; j < imgIds.length; j++) {
                        dataOutputStream.writeInt(imgIds[j]);
                    }
                }

                // 上传标志
                for (int i = 0; i < photoFlags.length; i++) {
                    dataOutputStream.writeBoolean(photoFlags[i]);
                }

                // 个人资料
                dataOutputStream.writeUTF(GameData.userName);
                dataOutputStream.writeUTF(GameData.phoneNumber);
                dataOutputStream.writeUTF(GameData.email);
                controller.writeState(dataOutputStream);
                byte[] b = byteArrayOutputStream.toByteArray();
                recordStore.setRecord(1, b, 0, b.length);
                dataOutputStream.close();
                dataOutputStream = null;
                byteArrayOutputStream.close();
                byteArrayOutputStream = null;
            } catch (IOException ex) {
                System.out.println("error in writeBoolean" + ex);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    // 写入单帧照片：保存当前形象到相册
    void savePhoto() {
        // Adds a photo only while fewer than slotCount are saved.
        if (savedPhotos.size() < slotCount) {
            int[] imgIds = new int[placedItems.size()];
            for (int i = 0; i < placedItems.size(); i++) {
                DressItem dc = (DressItem) placedItems.elementAt(i);
                imgIds[i] = dc.getItemCode();
            }
            savedPhotos.addElement(imgIds);
            writeSaveData();
            // savedFlag blocks photographing the same outfit again until it changes.
            savedFlag = true;
            showToast(2);
        } else {
            showToast(1);
        }
    }

    /**
     * 增加装饰物品，如果同类部件已存在则先去掉，之后增加
     */
    // 穿戴物品：替换同类部件或直接添加
    public void addItem(DressItem pItem) {
        // Any change to the outfit clears savedFlag so the new look can be photographed;
        // applyDressOption refuses with toast 6 while it is set.
        savedFlag = false;
        DressItem dClothing = new DressItem();
        dClothing.copyFrom(pItem);
        if (placedItems.isEmpty()) {
            placedItems.addElement(dClothing);
            return;
        }

        for (int i = 0; i < placedItems.size(); i++) {
            DressItem dExisting = (DressItem) placedItems.elementAt(i);
            // A slot match means the same category and subcategory; category 12 also treats
            // subcategories 10 and 11 as one slot, so wearing one removes the other. Only the
            // first match is replaced, and the new item moves to the end of the vector.
            if (dExisting.getCategory() == dClothing.getCategory()
                    && (dExisting.getSubcategory() == dClothing.getSubcategory()
                    || ((dExisting.getCategory() == 12)
                    && ((dExisting.getSubcategory() == 10 && dClothing.getSubcategory() == 11)
                    || (dExisting.getSubcategory() == 11 && dClothing.getSubcategory() == 10))))) {
                // Replace existing item of same category
                dExisting.release();
                dExisting = null;
                placedItems.removeElementAt(i);
                placedItems.addElement(dClothing);
                return;
            }
        }
        // Else just add
        placedItems.addElement(dClothing);
    }

    public static final boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Rectangles with a zero or negative side never overlap. Touching edges count as overlap
        // because the comparisons are strict: a at x 0 with width 10 and b at x 10 pass the x
        // test.
        if (aw <= 0 || ah <= 0 || bw <= 0 || bh <= 0) {
            return false;
        } else if (bx + bw < ax || ax + aw < bx) {
            return false;
        } else if (by + bh < ay || ay + ah < by) {
            return false;
        }
        return true;
    }

    void layoutAlbum() {
        if (this.closetState == 0) {
        }
    }

    void refreshAll() {
        // Saves before switching to the upload screen.
        writeSaveData();
        openUpload();
    }

    // 按键输入
    protected void keyPressed(int keyCode) {
        // The arrow, select and soft-key constants 1 to 7 are compared with the absolute code, so a
        // handset reporting -6 for a key reaches KEY_SOFT_LEFT. Digit keys arrive as their
        // character codes, 48 to 57.
        int absCode = Math.abs(keyCode);

        // Routing order: an active payment dialog takes every key, then an upload result, then the
        // current screen. Status 1 swallows keys while the upload runs.
        if (controller.paymentState != 0) {
            //充值页面
            if (absCode == 6 || absCode == 5) {
                // 5 and 6 confirm the payment dialog, 7 declines it.
                controller.updateState(true);
            } else if (absCode == 7) {
                controller.updateState(false);
            }

        } else if (GameData.status > 0) {
            if (GameData.status == 3) {
                //上传失败窗口
                if (absCode == KEY_SOFT_LEFT || absCode == KEY_SELECT || absCode == KEY_NUM5) {
                    // Retry sends the current outfit again and saves.
                    GameData.status = 0;
                    uploadRecord();
                    writeSaveData();
                } else if (absCode == KEY_SOFT_RIGHT) {
                    GameData.status = 0;
                }

            } else if (GameData.status == 2) {
                //上传成功窗口  
                photoFlags[selectedIndex] = true;
                // Any key acknowledges success: the current photo is marked uploaded and saved.
                writeSaveData();
                GameData.status = 0;
                if (fromAlbum) {
                    resetToMenu();
                    enterAlbum();
                } else {
                    startGame();
                }
            }
        } else if (screenState == 3) {
            //开机音乐画面
            switch (absCode) {
                // Either answer leaves the sound prompt for the menu; they differ only in musicOn.
                case DressingCanvas.KEY_SELECT: //5
                case DressingCanvas.KEY_SOFT_LEFT: //6
                    splashImage = null;
                    musicOn = true;
                    resetToMenu();
                    break;

                case DressingCanvas.KEY_SOFT_RIGHT: // 7 
                    splashImage = null;
                    musicOn = false;
                    resetToMenu();
                    break;
            }
        } else if (screenState == 1) {

            //主菜单按键处理
            switch (absCode) {
                // Up and down move the main menu or, in the album, the open option list; other
                // sub-screens ignore them.
                case DressingCanvas.KEY_UP: //1
                case DressingCanvas.KEY_NUM2: //50
                    if (subScreen == 0) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = menuCount - 1;
                        }
                    } else if (subScreen == 4 && albumOptionsOpen) {
                        albumOptionIndex--;
                        if (albumOptionIndex < 0) {
                            albumOptionIndex = albumOptions.length - 1;
                        }
                    }
                    break;
                case DressingCanvas.KEY_DOWN: //2
                case DressingCanvas.KEY_NUM8: //56
                    if (subScreen == 0) {
                        menuCursor++;
                        if (menuCursor > menuCount - 1) {
                            menuCursor = 0;
                        }
                    } else if (subScreen == 4 && albumOptionsOpen) {
                        albumOptionIndex++;
                        if (albumOptionIndex > albumOptions.length - 1) {
                            albumOptionIndex = 0;
                        }
                    }
                    break;
                case DressingCanvas.KEY_LEFT: //3
                case DressingCanvas.KEY_NUM4: //52
                    if (subScreen == 4) {
                        // Stepping to another photo clears the outfit and sets toast 8, so paint
                        // loads the new photo 200 ms later.
                        if (!savedPhotos.isEmpty() && selectedIndex > 0) {
                            selectedIndex--;
                            clearItems();
                            showToast(8);
                        }
                    }
                    break;

                case DressingCanvas.KEY_RIGHT: //4
                case DressingCanvas.KEY_NUM6: //54
                    if (subScreen == 4) {
                        if (!savedPhotos.isEmpty() && selectedIndex < savedPhotos.size() - 1) {
                            selectedIndex++;
                            clearItems();
                            showToast(8);
                        }
                    }
                    break;

                case DressingCanvas.KEY_SELECT: //5
                case DressingCanvas.KEY_SOFT_LEFT: //6
                    if (subScreen == 0) {
                        //主页面逻辑 6个菜单 
                        if (menuCursor == 0) { //进入装饰界面 

                            // startGame and enterAlbum change the screen themselves, hence the
                            // early returns.
                            startGame();
                            return;

                        } else if (menuCursor == 1) {
                            enterAlbum();
                            return;

                        } else if (menuCursor == 2) {
                            //帮助   
                            subScreen = 1;
                            pageBackgroundImage = GameData.loadImage("pic");
                            helpImage = GameData.loadImage("help");
                        } else if (menuCursor == 3) {
                            //设置 
                            subScreen = 2;
                            pageBackgroundImage = GameData.loadImage("menuback");
                        } else if (menuCursor == 4) {
                            //关于 
                            pageBackgroundImage = GameData.loadImage("menuback");
                            helpImage = GameData.loadImage("about");
                            subScreen = 3;
                        } else if (menuCursor == 5) {
                            MIDlet1.exit();
                        }
                    } else if (subScreen == 2) {
                        //音乐设置 
                        musicOn = !musicOn;
                    } else if (subScreen == 3) {
                        // On the about page the first soft key starts the game.
                        startGame();
                    } else if (subScreen == 1) {
                        //帮助翻页 
                        if (helpPage == 0) {
                            helpPage = 1;
                            pageBackgroundImage = GameData.loadImage("menuback");
                        } else {
                            startGame();
                        }
                    } else if (subScreen == 4) {
                        confirmSelect();
                    }
                    break;

                case DressingCanvas.KEY_SOFT_RIGHT: // 7 
                    if (subScreen != 0) {
                        // Back first cancels a delete confirmation, then closes the album option
                        // list, and only then leaves the sub-screen.
                        if (confirmDelete) {
                            confirmDelete = false;
                            return;
                        }
                        if (subScreen == 4) {
                            if (albumOptionsOpen) {
                                albumOptionsOpen = false;
                                return;
                            }
                            // Leaving the album clears the outfit on show and stops its music.
                            clearItems();
                            //释放相簿界面的音乐资源
                            stopMusic();
                        }
                        // Sub-screen images are dropped and the album position and help page are
                        // reset, so the next visit starts fresh.
                        albumTabsImage = null;
                        subScreen = 0;
                        photoFrameImage = null;
                        selectedIndex = 0;
                        pageBackgroundImage = null;
                        helpImage = null;
                        aboutImage = null;
                        helpPage = 0;
                        return;
                    }
                    break;
            }
        } else if (screenState == 2) {
            //试装画面进一步区分按键
            handleDressUpKey(absCode);
        } else if (screenState == 5) {
            //上传记录界面 
            handleUploadKey(absCode);
        }
    }

    void applyDressOption() {
        switch (dressOptionIndex) {
            case 0:
                //拍照
                if (savedFlag) {
                    // An unchanged outfit that has already been photographed gets toast 6 instead
                    // of the question.
                    showToast(6);
                    return;
                }
                // The question appears only when the controller allows the change.
                if (controller.tryChangeState(2, 0)) {
                    confirmShoot = true;
                }
                break;
            case 1:
                //进入相簿画面
                saveSelection();
                // The outfit is saved before resetToMenu clears placedItems.
                resetToMenu();
                enterAlbum();
                break;

            case 2:
                //转换背景  
                backgroundMode = true;
                dressOptionsOpen = false;
                break;

            case 3:
                //清除装饰物
                keepOnlyBackground();
                // keepOnlyBackground changes the outfit, so photographing is allowed again.
                savedFlag = false;
                break;
        }
        // The list closes whichever option ran.
        dressOptionsOpen = false;
    }

    /**
     * 建立声音对象
     *
     * @param resName 音乐资源名
     */
    private void startMusic(String resName) {
        // Creates a looping MIDI player from /image/<name>.mid but does not start it; a failure
        // leaves player null.
        if (player != null) {
            return;
        }

        try {
            InputStream is = this.getClass().getResourceAsStream("/image/" + resName + ".mid");
            player = Manager.createPlayer(is, "audio/midi");
            player.setLoopCount(-1);

        } catch (IOException ex) {
            System.out.println(ex+ "建立声音错误");
        } catch (MediaException ex) {
            System.out.println(ex+ "建立声音错误");
        } 
    }

    /**
     * 播放背景音乐
     */
    // 播放音乐：加载并循环播放背景声音
    private void playMusic() {
        // With music off, an existing player is left as it is.
        if (!musicOn) {
            return;
        }

        try {
            stopMusic();
            startMusic("1");
            // Prefetch and start run only when the player is not already
            // playing. The stopMusic call above makes startMusic build a fresh player, since it
            // does nothing while one exists.
            if (this.player.getState() != Player.STARTED) {
                this.player.setLoopCount(-1);
                this.player.prefetch();
                this.player.start();
            }
        } catch (Exception ex) {
            System.out.println("error in playMusic" + ex);
        }
    }

    /**
     * 停止播放音乐
     */
    // 停止音乐：退出页面或退出配置时释放资源
    public void stopMusic() {

        try {
            // stop, deallocate and close release the player, and clearing the field lets
            // startMusic build a new one.
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
            System.out.println("error in stopMusic" + ex);
        }
    }

    // 关键函数：按键输入，游戏进行中的按键有效
    // 游戏子界面：主控逻辑，处理角色、配件与保存流程
    void handleDressUpKey(int keyCode) {
        // Modal layers are checked first, and each consumes every key: the option list, then the
        // photo question, then the return question.
        if (this.dressOptionsOpen) {
            // 菜单选项
            switch (keyCode) {
                case DressingCanvas.KEY_SOFT_LEFT:
                case DressingCanvas.KEY_SELECT:
                case DressingCanvas.KEY_NUM5:
                    // applyDressOption already clears dressOptionsOpen; setting it again here
                    // keeps the list closed after any option.
                    applyDressOption();
                    this.dressOptionsOpen = false;
                    return;

                case DressingCanvas.KEY_SOFT_RIGHT:
                    this.dressOptionsOpen = false;
                    return;
                case DressingCanvas.KEY_UP:
                case DressingCanvas.KEY_NUM2:
                    //在4个选项中往上
                    this.dressOptionIndex--;
                    if (this.dressOptionIndex < 0) {
                        this.dressOptionIndex = this.dressOptions.length - 1;
                    }
                    return;

                case DressingCanvas.KEY_DOWN:
                case DressingCanvas.KEY_NUM8:
                    //在4个选项中往下
                    this.dressOptionIndex++;
                    if (this.dressOptionIndex > this.dressOptions.length - 1) {
                        this.dressOptionIndex = 0;
                    }
                    return;
            }
            return;
        } else if (confirmShoot) {
            if (keyCode == DressingCanvas.KEY_SOFT_LEFT //6
                    || keyCode == DressingCanvas.KEY_SELECT//5
                    || keyCode == DressingCanvas.KEY_NUM5) {//53
                // Yes saves the photo; no only closes the question.
                savePhoto();
                confirmShoot = false;
            } else if (keyCode == DressingCanvas.KEY_SOFT_RIGHT) {//7
                confirmShoot = false;
            }
            return;
        } else if (confirmReturn) {
            if (keyCode == DressingCanvas.KEY_SOFT_LEFT
                    || keyCode == DressingCanvas.KEY_SELECT
                    || keyCode == DressingCanvas.KEY_NUM5) {
                // 切换菜单页前保存衣服
                saveSelection();
                // The outfit is saved before resetToMenu clears it, so the next startGame restores
                // it.
                resetToMenu();
                confirmReturn = false;
            } else if (keyCode == DressingCanvas.KEY_SOFT_RIGHT) {
                confirmReturn = false;
            }
            return;
        }

        // closetState 0 browses tabs and sub-tabs, 1 scrolls the open closet, and 2 only toggles
        // albumCellSide. In backgroundMode, direction and fire keys are ignored.
        switch (keyCode) {
            case DressingCanvas.KEY_UP:
            case DressingCanvas.KEY_NUM2:
                if (backgroundMode) {
                    //不处理按键
                    return;
                }
                // In state 0, up and down move through the sub-tabs of the current tab with
                // wrap-around; in state 1, up closes the closet.
                if (this.closetState == 0) {
                    this.partIndex--;
                    if (this.partIndex < 0) {
                        this.partIndex = GameData.subcategoryNames[categoryIndex].length - 1;
                    }
                } else if (this.closetState == 1) {
                    this.closetState = 0;
                    this.lastTickMillis = System.currentTimeMillis();
                } else if (this.closetState == 2) {
                    this.closetState = 1;
                }
                break;

            case DressingCanvas.KEY_DOWN:
            case DressingCanvas.KEY_NUM8:
                if (backgroundMode) {
                    //不处理按键
                    return;
                }
                if (this.closetState == 0) {
                    this.partIndex++;
                    if (this.partIndex > GameData.subcategoryNames[categoryIndex].length - 1) {
                        this.partIndex = 0;
                    }
                } else if (this.closetState == 1) {
                }
                break;

            case DressingCanvas.KEY_LEFT:
            case DressingCanvas.KEY_NUM4:
                if (backgroundMode) {
                    //不处理按键
                    return;
                }
                if (this.closetState == 1) {
                    if (closetItems != null) {
                        // scrollStart and closetIndex move together and wrap over the frame count.
                        this.scrollStart--;
                        if (this.scrollStart < 0) {
                            this.scrollStart = closetItems.length - 1;
                        }
                        // Example: with five frames just opened, left takes closetIndex from 0 to
                        // 4 and scrollStart from 4 to 3.
                        this.closetIndex--;
                        if (this.closetIndex < 0) {
                            this.closetIndex = closetItems.length - 1;
                        }
                    }
                } else if (this.closetState == 0) {
                    // Changing tab resets the sub-tab and the highlighted frame, so partIndex
                    // stays in range for the new tab's sub-categories.
                    this.closetIndex = 0;
                    this.partIndex = 0;
                    previousTab();   //调用前一页
                } else if (this.closetState == 2) {
                    this.albumCellSide = 1 - this.albumCellSide;
                }
                break;

            case DressingCanvas.KEY_RIGHT:
            case DressingCanvas.KEY_NUM6:
                if (backgroundMode) {
                    //不处理按键
                    return;
                }
                if (this.closetState == 1) {
                    if (closetItems != null) {
                        this.scrollStart++;
                        if (this.scrollStart > closetItems.length - 1) {
                            this.scrollStart = 0;
                        }
                        this.closetIndex++;
                        if (this.closetIndex > closetItems.length - 1) {
                            this.closetIndex = 0;
                        }
                    }
                } else if (this.closetState == 0) {
                    this.closetIndex = 0;
                    this.partIndex = 0;
                    nextTab();  //调用后一页
                } else if (this.closetState == 2) {
                    this.albumCellSide = 1 - this.albumCellSide;
                }
                break;

            case DressingCanvas.KEY_SELECT:
            case DressingCanvas.KEY_NUM5:
                if (backgroundMode) {
                    //不处理按键
                    return;
                }

                if (this.closetState == 1) {
                    // Wears the highlighted frame; addItem replaces whatever shares its slot.
                    if (closetItems != null && closetItems.length > 0) {
                        this.addItem(closetItems[closetIndex]);
                    }
                    //加入物品 
                } else if (this.closetState == 0) {
                    //进入左右选择窗口
                    this.closetState = 1;
                    // Opening the closet highlights the first frame and loads the file named by
                    // the current tab and sub-tab.
                    this.closetIndex = 0;
                    this.lastTickMillis = System.currentTimeMillis();
                    this.loadClosetItems("goods_" + this.categoryIndex + "_"
                            + this.partIndex);  //按当前大类和小类载入物品数据
                    // Starting one before closetIndex 0 puts the selected frame in the middle of the
                    // three visible cells.
                    this.scrollStart = closetItems.length - 1;
                }
                break;

            case DressingCanvas.KEY_SOFT_LEFT:
                if (backgroundMode) {
                    //切换下一张背景
                    this.goodsIndex++;
                    // Background mode cycles through goodsItems with wrap-around, and each pick
                    // goes through addItem.
                    if (this.goodsIndex > goodsItems.length - 1) {
                        this.goodsIndex = 0;
                    }
                    this.addItem(this.goodsItems[this.goodsIndex]);
                    return;
                }
                if (!this.dressOptionsOpen) {
                    this.dressOptionsOpen = true;
                }
                break;

            case DressingCanvas.KEY_SOFT_RIGHT:
                if (backgroundMode) {
                    this.backgroundMode = false;
                    return;
                }
                // Back closes the closet before it asks about returning to the menu.
                if (this.closetState == 1) {
                    this.closetState = 0;
                    return;
                }
                if (!this.confirmReturn) {
                    this.confirmReturn = true;
                }
                break;
        }
    }

    /**
     * 上传数据
     */
    // 上传逻辑：提交形象数据至服务器
    void uploadRecord() {
        try {
            // Status 1 shows the wait caption and makes keyPressed ignore keys until the status
            // changes.
            GameData.status = 1;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
            // Request body: a command string, the three profile strings, the item count as a byte,
            // then each worn item's code as an int.
            outputStream.writeUTF("addRecode");
            outputStream.writeUTF(GameData.userName);
            outputStream.writeUTF(GameData.phoneNumber);
            outputStream.writeUTF(GameData.email);
            outputStream.writeByte(placedItems.size());
            for (int i = 0; i < placedItems.size(); i++) {
                outputStream.writeInt(((DressItem) placedItems.elementAt(i)).getItemCode());
            }
            byte[] postData = byteArrayOutputStream.toByteArray();
            // The request runs on its own thread so painting and input continue. toByteArray
            // returns a separate array, so closing the streams afterwards does not touch postData.
            new Thread(new ServerRequest(postData)).start();
            outputStream.close();
            byteArrayOutputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // 按键松开：不做处理
    protected void keyReleased(int keyCode) {
    }
    
}
