/*
 * Holds notification styling: background, icon and art colours, a title, and four indexed groups
 * of text settings (font, size, colour, line, italic, bold). An instance can be filled from a
 * database Cursor row, from SharedPreferences via load, or from a Parcel. It is written back via
 * saveToPreferences or writeToParcel. Each source has its own key or column order, so every reader
 * must stay aligned with its matching writer. copy gives an independent instance, so edits to it
 * do not reach the original.
 */
package io.landaria.player.Datas;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import io.landaria.player.Helpers.AppLogger;

/**
 * Fields are public and mutable, and callers read and assign them directly. Parcelable lets an
 * instance travel in a Parcel, and Cloneable backs copy.
 */
public class NotifPrefData implements Parcelable, Cloneable {
    public int backgroundColor;
    public int iconsColor;
    public int artColor;

    /**
     * Each text group, indexed 0 to 3, has the same six settings. textLineN holds a line type,
     * which load defaults to 12, 2, 1 and 0 for groups 0 to 3.
     */
    public int textFont1;
    public int textSize1;
    public int notifTextColor1;
    public int textLine1;
    public boolean textItalic1;
    public boolean textBold1;

    public int textFont0;
    public int textSize0;
    public int notifTextColor0;
    public int textLine0;
    public boolean textItalic0;
    public boolean textBold0;

    public int textFont2;
    public int textSize2;
    public int notifTextColor2;
    public int textLine2;
    public boolean textItalic2;
    public boolean textBold2;

    public int textFont3;
    public int textSize3;
    public int notifTextColor3;
    public int textLine3;
    public boolean textItalic3;
    public boolean textBold3;

    /**
     * Only the Cursor constructor, the Parcel path and clone carry the title; the preferences
     * methods neither write nor read it.
     */
    public String title;

    /**
     * Leaves every field at 0, false or null, so load can then fill it from preferences.
     */
    public NotifPrefData() {}

    /**
     * Columns 0 to 2 are fixed as title, background colour and art colour. iconsColor sits at
     * offset, and the four text groups follow in blocks of six from offset+1, each in the order
     * bold, colour, font, size, line, italic. With offset 3, iconsColor reads column 3, textBold0
     * column 4, textBold1 column 10 and textItalic3 column 27, so the row needs offset+25 columns.
     */
    public NotifPrefData(Cursor cur, int offset) {
        title = cur.getString(0);
        backgroundColor = cur.getInt(1);
        artColor = cur.getInt(2);
        iconsColor = cur.getInt(offset);
        // A flag counts as set only when the stored integer is exactly 1, so 2 or -1 read as
        // false.
        textBold0 = cur.getInt(offset + 1) == 1;
        notifTextColor0 = cur.getInt(offset + 2);
        textFont0 = cur.getInt(offset + 3);
        textSize0 = cur.getInt(offset + 4);
        textLine0 = cur.getInt(offset + 5);
        textItalic0 = cur.getInt(offset + 6) == 1;

        textBold1 = cur.getInt(offset + 7) == 1;
        notifTextColor1 = cur.getInt(offset + 8);
        textFont1 = cur.getInt(offset + 9);
        textSize1 = cur.getInt(offset + 10);
        textLine1 = cur.getInt(offset + 11);
        textItalic1 = cur.getInt(offset + 12) == 1;

        textBold2 = cur.getInt(offset + 13) == 1;
        notifTextColor2 = cur.getInt(offset + 14);
        textFont2 = cur.getInt(offset + 15);
        textSize2 = cur.getInt(offset + 16);
        textLine2 = cur.getInt(offset + 17);
        textItalic2 = cur.getInt(offset + 18) == 1;

        textBold3 = cur.getInt(offset + 19) == 1;
        notifTextColor3 = cur.getInt(offset + 20);
        textFont3 = cur.getInt(offset + 21);
        textSize3 = cur.getInt(offset + 22);
        textLine3 = cur.getInt(offset + 23);
        textItalic3 = cur.getInt(offset + 24) == 1;
    }


    /**
     * Rebuilds an instance for CREATOR, reading in exactly the order writeToParcel writes: the
     * three colours, then group 1 before groups 0, 2 and 3, then the title. A change to the order
     * in either method must be mirrored in the other, or every later value lands in the wrong
     * field.
     */
    private NotifPrefData(Parcel in) {
        backgroundColor = in.readInt();
        iconsColor = in.readInt();
        artColor = in.readInt();
        textFont1 = in.readInt();
        textSize1 = in.readInt();
        notifTextColor1 = in.readInt();
        textLine1 = in.readInt();
        // Booleans travel as single bytes, and any nonzero byte reads as true.
        textItalic1 = in.readByte() != 0;
        textBold1 = in.readByte() != 0;

        textFont0 = in.readInt();
        textSize0 = in.readInt();
        notifTextColor0 = in.readInt();
        textLine0 = in.readInt();
        textItalic0 = in.readByte() != 0;
        textBold0 = in.readByte() != 0;

        textFont2 = in.readInt();
        textSize2 = in.readInt();
        notifTextColor2 = in.readInt();
        textLine2 = in.readInt();
        textItalic2 = in.readByte() != 0;
        textBold2 = in.readByte() != 0;

        textFont3 = in.readInt();
        textSize3 = in.readInt();
        notifTextColor3 = in.readInt();
        textLine3 = in.readInt();
        textItalic3 = in.readByte() != 0;
        textBold3 = in.readByte() != 0;

        title = in.readString();
    }

    /**
     * Puts every colour and text setting into one editor. apply updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    public void saveToPreferences(SharedPreferences preferences) {
        // The colour keys are spelled wnotiof_text_colorN, and load reads the same spelling, so
        // the two methods must change together.
        preferences.edit().putInt("wnotif_background", backgroundColor)
                .putInt("wnotif_icons", iconsColor)
                .putInt("wnotif_art_color", artColor)

                .putBoolean("wnotif_text_bold0", textBold0)
                .putBoolean("wnotif_text_italic0", textItalic0)
                .putInt("wnotiof_text_color0", notifTextColor0)
                .putInt("wnotif_text_font0", textFont0)
                .putInt("wnotif_text_size0", textSize0)
                .putInt("wnotif_text_line0", textLine0)

                .putBoolean("wnotif_text_bold1", textBold1)
                .putBoolean("wnotif_text_italic1", textItalic1)
                .putInt("wnotiof_text_color1", notifTextColor1)
                .putInt("wnotif_text_font1", textFont1)
                .putInt("wnotif_text_size1", textSize1)
                .putInt("wnotif_text_line1", textLine1)

                .putBoolean("wnotif_text_bold2", textBold2)
                .putBoolean("wnotif_text_italic2", textItalic2)
                .putInt("wnotiof_text_color2", notifTextColor2)
                .putInt("wnotif_text_font2", textFont2)
                .putInt("wnotif_text_size2", textSize2)
                .putInt("wnotif_text_line2", textLine2)

                .putBoolean("wnotif_text_bold3", textBold3)
                .putBoolean("wnotif_text_italic3", textItalic3)
                .putInt("wnotiof_text_color3", notifTextColor3)
                .putInt("wnotif_text_font3", textFont3)
                .putInt("wnotif_text_size3", textSize3)
                .putInt("wnotif_text_line3", textLine3)

                .apply();
    }

    /**
     * Reads the keys saveToPreferences writes. By default the lines show title, artist and album
     * (line types of NotifPrefActivity.getLineText) on the system colours.
     */
    public void load(SharedPreferences preferences) {
        // Missing colour, font and size keys fall back to 0, and among the flags only textBold0
        // defaults to true.
        backgroundColor = preferences.getInt("wnotif_background", 0);
        iconsColor = preferences.getInt("wnotif_icons", 0);
        artColor = preferences.getInt("wnotif_art_color", 0);

        textBold0 = preferences.getBoolean("wnotif_text_bold0", true);
        textItalic0 = preferences.getBoolean("wnotif_text_italic0", false);
        notifTextColor0 = preferences.getInt("wnotiof_text_color0", 0);
        textFont0 = preferences.getInt("wnotif_text_font0", 0);
        textSize0 = preferences.getInt("wnotif_text_size0", 0);
        textLine0 = preferences.getInt("wnotif_text_line0", 12);

        textBold1 = preferences.getBoolean("wnotif_text_bold1", false);
        textItalic1 = preferences.getBoolean("wnotif_text_italic1", false);
        notifTextColor1 = preferences.getInt("wnotiof_text_color1", 0);
        textFont1 = preferences.getInt("wnotif_text_font1", 0);
        textSize1 = preferences.getInt("wnotif_text_size1", 0);
        textLine1 = preferences.getInt("wnotif_text_line1", 2);

        textBold2 = preferences.getBoolean("wnotif_text_bold2", false);
        textItalic2 = preferences.getBoolean("wnotif_text_italic2", false);
        notifTextColor2 = preferences.getInt("wnotiof_text_color2", 0);
        textFont2 = preferences.getInt("wnotif_text_font2", 0);
        textSize2 = preferences.getInt("wnotif_text_size2", 0);
        textLine2 = preferences.getInt("wnotif_text_line2", 1);

        textBold3 = preferences.getBoolean("wnotif_text_bold3", false);
        textItalic3 = preferences.getBoolean("wnotif_text_italic3", false);
        notifTextColor3 = preferences.getInt("wnotiof_text_color3", 0);
        textFont3 = preferences.getInt("wnotif_text_font3", 0);
        textSize3 = preferences.getInt("wnotif_text_size3", 0);
        textLine3 = preferences.getInt("wnotif_text_line3", 0);
    }

    /**
     * Returns a field-by-field copy via clone. The class implements Cloneable, so Object.clone
     * does not throw here. The catch exists only for the checked exception: it logs it and
     * rethrows it unchecked, so callers need no try block.
     */
    public NotifPrefData copy() {
        try {
            return (NotifPrefData) clone();
        } catch (CloneNotSupportedException e) {
            AppLogger.INSTANCE.logException(e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone already copies every primitive field and the title reference. Sharing the
        // String is harmless because Strings are immutable, so the extra title assignment leaves
        // the result unchanged.
        NotifPrefData i = (NotifPrefData) super.clone();
        i.title = title;
        return i;
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Prints artColor under the label coverColor, and quotes the title so that an empty title
        // stays visible.
        return "NotifPrefData{" +
                "backgroundColor=" + backgroundColor +
                ", iconsColor=" + iconsColor +
                ", coverColor=" + artColor +
                ", textFont1=" + textFont1 +
                ", textSize1=" + textSize1 +
                ", notifTextColor1=" + notifTextColor1 +
                ", textLine1=" + textLine1 +
                ", textItalic1=" + textItalic1 +
                ", textBold1=" + textBold1 +
                ", textFont0=" + textFont0 +
                ", textSize0=" + textSize0 +
                ", notifTextColor0=" + notifTextColor0 +
                ", textLine0=" + textLine0 +
                ", textItalic0=" + textItalic0 +
                ", textBold0=" + textBold0 +
                ", textFont2=" + textFont2 +
                ", textSize2=" + textSize2 +
                ", notifTextColor2=" + notifTextColor2 +
                ", textLine2=" + textLine2 +
                ", textItalic2=" + textItalic2 +
                ", textBold2=" + textBold2 +
                ", textFont3=" + textFont3 +
                ", textSize3=" + textSize3 +
                ", notifTextColor3=" + notifTextColor3 +
                ", textLine3=" + textLine3 +
                ", textItalic3=" + textItalic3 +
                ", textBold3=" + textBold3 +
                ", title='" + title + '\'' +
                '}';
    }

    /**
     * Must write in the same order the Parcel constructor reads. Booleans are packed as one byte
     * each, and writeString also accepts a null title.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundColor);
        dest.writeInt(iconsColor);
        dest.writeInt(artColor);
        dest.writeInt(textFont1);
        dest.writeInt(textSize1);
        dest.writeInt(notifTextColor1);
        dest.writeInt(textLine1);
        dest.writeByte((byte) (textItalic1 ? 1 : 0));
        dest.writeByte((byte) (textBold1 ? 1 : 0));

        dest.writeInt(textFont0);
        dest.writeInt(textSize0);
        dest.writeInt(notifTextColor0);
        dest.writeInt(textLine0);
        dest.writeByte((byte) (textItalic0 ? 1 : 0));
        dest.writeByte((byte) (textBold0 ? 1 : 0));

        dest.writeInt(textFont2);
        dest.writeInt(textSize2);
        dest.writeInt(notifTextColor2);
        dest.writeInt(textLine2);
        dest.writeByte((byte) (textItalic2 ? 1 : 0));
        dest.writeByte((byte) (textBold2 ? 1 : 0));

        dest.writeInt(textFont3);
        dest.writeInt(textSize3);
        dest.writeInt(notifTextColor3);
        dest.writeInt(textLine3);
        dest.writeByte((byte) (textItalic3 ? 1 : 0));
        dest.writeByte((byte) (textBold3 ? 1 : 0));

        dest.writeString(title);
    }

    /**
     * Parcelable requires this static CREATOR, which Android uses to rebuild single instances and
     * arrays when unparcelling.
     */
    public static final Creator<NotifPrefData> CREATOR = new Creator<NotifPrefData>() {
        @Override
        public NotifPrefData createFromParcel(Parcel in) {
            return new NotifPrefData(in);
        }

        @Override
        public NotifPrefData[] newArray(int size) {
            return new NotifPrefData[size];
        }
    };
}
