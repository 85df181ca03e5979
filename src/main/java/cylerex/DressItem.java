/*
 * Holds one wearable piece: an image with a drawing offset, a numeric code whose decimal digits
 * give its category and subcategory, and a label. read fills an item from a stream laid out as int
 * code, two shorts, a UTF label, then an int length followed by that many image bytes. draw places
 * the image relative to a base point using the stored offset, while drawAt uses the given point as
 * is.
 */
package cylerex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A dress item: an image drawn at an offset, with an item code and a label.
 */
public class DressItem
{
    /**
     * Digits encode grouping: for 20305, getCategory gives 20305/10000 = 2 and getSubcategory
     * gives (20305/100)%100 = 203%100 = 3.
     */
    int itemCode;
    Image image;
    short offsetX, offsetY;
    String label;

    /**
     * Copies references only, so the image and label objects are shared with the source item.
     */
    public void copyFrom(DressItem item)
    {
        this.itemCode = item.itemCode;
        this.image = item.image;
        this.offsetX = item.offsetX;
        this.offsetY = item.offsetY;
        this.label = item.label;
    }
    public void release()
    {
        image = null;
        label = null;
    }
    /**
     * The offset is added to the base point: offset (5,-3) with base (100,40) puts the top-left
     * corner at (105,37).
     */
    public void draw(Graphics g, int baseX, int baseY)
    {
        g.drawImage(image, offsetX +baseX, offsetY +baseY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawAt(Graphics g, int x, int y)
    {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fields are read in stream order; on an IOException the fields already read keep their new
     * values and the rest keep their old ones.
     */
    public void read(DataInputStream in)
    {
        try
        {
             itemCode = in.readInt();
             offsetX = in.readShort();
             offsetY = in.readShort();
             label = in.readUTF();
             // The image is preceded by its byte count, and readFully waits for exactly that many
             // bytes or throws EOFException at stream end.
             byte buffer[] = new byte[in.readInt()];
             in.readFully(buffer);
             image = Image.createImage(buffer, 0, buffer.length);
             
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Emits only the item code, not the rest of the layout that read expects.
     */
    void write(DataOutputStream out)
    {
        try
        {
         out.writeInt(itemCode);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    public int getItemCode() {
        return itemCode;
    }
    public int getCategory()
    {
        return itemCode/10000;
    }

        public int getSubcategory()
        {
            return (itemCode/100)%100;
        }
    public Image getImage() {
        return image;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the x
     */
    public short getX() {
        return offsetX;
    }

    /**
     * @return the y
     */
    public short getY() {
        return offsetY;
    }

    /**
     * Width and height come from the image, so these need an image set and not cleared by release.
     */
    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
        
    }

    public void setY(short y) {
        offsetY = y;
    }

    public void setX(short x) {
        offsetX = x;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public void setItemCode(int itemCode) {
        this.itemCode = itemCode;
    }
}
