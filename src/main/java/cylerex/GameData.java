/*
 * Shared static state for the whole app: the contact fields the input form fills, an upload status
 * flag, tables of category and subcategory names, and a grid of item vectors. initItemLists sizes
 * that grid from the name tables, so rows follow categoryNames and each row's length follows the
 * matching subcategoryNames entry. Helpers draw outlined text and load images from the /image/
 * resource folder.
 */
package cylerex;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData {
    public static String phoneNumber = "";
    public static String userName="";
    public static String email="";
    /**
     * ServerRequest sets this to 2 on the expected reply and to 3 when the request fails.
     */
    public static int status=0;
    public static String[] categoryNames = new String[]{"发型","衣服","裤子","鞋袜","配件","首饰"};
    public static String[][] subcategoryNames = new String[][]{
        new String[]{"发型","帽子"},
        new String[]{"内搭","外搭","外套"},
        new String[]{"长裤","短裤","裙子"},
        new String[]{"鞋子","长袜","裤袜"},
        new String[]{"包包","围巾","腰带"},
        new String[]{"项链","手环","耳环"}
    };
    /**
     * Only the outer dimension is allocated here; each row stays null until initItemLists runs.
     */
    public static Vector[][] itemLists = new Vector[categoryNames.length][];

    /**
     * Draws the text four times in bg, shifted one pixel left, right, up and down, then once in fg
     * on top, leaving a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String str, int fg, int bg, int x, int y) {
        g.setColor(bg);
        g.drawString(str, x + 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(str, x - 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(str, x, y + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(str, x, y - 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(fg);
        g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static void initItemLists()
    {
        itemLists = new Vector[categoryNames.length][];
        for(int i = 0; i<itemLists.length;i++)
        {
            itemLists[i] = new Vector[subcategoryNames[i].length];
        }
        for(int i =0;i<itemLists.length; i++)
        {
            for(int j=0;j<itemLists[i].length;j++)
            {
                itemLists[i][j] = new Vector();
            }
        }
    }

     /**
      * ".png" is appended when missing, so "hat" and "hat.png" both load "/image/hat.png"; on any
      * failure the stack trace is printed and null is returned.
      */
     public static Image loadImage(String fileName)
    {
        Image img = null;
        try
        {
            if(fileName.endsWith(".png"))
                img = Image.createImage("/image/"+fileName);
            else
                img = Image.createImage("/image/"+fileName+".png");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return img;
    }
}
