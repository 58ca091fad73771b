/*
 * Holds the look of one home-screen widget: background, icon and art colors, a cover flag and up
 * to five text slots, each with font, size, color, line, bold and italic. The same values move
 * between SharedPreferences (load and save), a database Cursor row and a Parcel. widgetKey drives
 * both sides: it is appended to every preference key, and it decides which slots are read or
 * written. Slots 0 and 1 are handled for every widget. Slot 2 is handled only when hasTextSettings
 * matches, and slots 3 and 4 mostly only when isWidget4x2 matches. Any reader must see the same
 * widgetKey as the writer so that both handle the same slots.
 */
package io.landaria.player.Datas;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import io.landaria.player.Helpers.AppLogger;
import io.landaria.player.Widgets.Widget4x1_1;
import io.landaria.player.Widgets.Widget4x1_2;
import io.landaria.player.Widgets.Widget4x2;

public class WidgetPrefData implements Parcelable, Cloneable {


    /**
     * Required by Parcelable; createFromParcel hands off to the private Parcel constructor, and
     * newArray returns an array of nulls of the given length.
     */
    public static final Creator<WidgetPrefData> CREATOR = new Creator<WidgetPrefData>() {
        public WidgetPrefData createFromParcel(Parcel parcel) {
            return new WidgetPrefData(parcel);
        }


        public WidgetPrefData[] newArray(int i) {
            return new WidgetPrefData[i];
        }
    };
    /**
     * The digit suffix is the text slot index (0 to 4); slots a widget does not use keep their
     * zero or false values.
     */
    public boolean textBold0, textItalic0;
    public int textSize0, textColor0, textLine0, textFont0;
    public boolean textBold1, textItalic1;
    public int textSize1, textColor1, textLine1, textFont1;
    public boolean textBold2, textItalic2;
    public int textSize2, textColor2, textLine2, textFont2;
    public boolean textBold3, textItalic3;
    public int textSize3, textColor3, textLine3, textFont3;
    public boolean textBold4, textItalic4;
    public int textSize4, textColor4, textLine4, textFont4;
    public String title;
    /**
     * Suffix of every preference key and selector of the handled slots; it must be non-null before
     * load, save or parcel writing, because the slot checks call equals on it.
     */
    public String widgetKey;
    public boolean coverShow;
    public int background;
    public int icons;
    public int artColor;

    /**
     * Leaves every field zero, false or null; set widgetKey before calling load, save or
     * writeToParcel.
     */
    public WidgetPrefData() {

    }

    public WidgetPrefData(SharedPreferences sp, String widgetKey0) {
        // Assigned before load because load builds each key from widgetKey.
        this.widgetKey = widgetKey0;
        this.load(sp);
    }

    // Column 0 holds the title, the settings start at column 2
    public WidgetPrefData(Cursor cursor, String widgetKey0) {
        // Column 1 is not read.
        title = cursor.getString(0);
        this.widgetKey = widgetKey0;
        background = cursor.getInt(2);
        artColor = cursor.getInt(3);
        icons = cursor.getInt(4);
        // Flags are stored as integers, and only the value 1 counts as true.
        coverShow = cursor.getInt(5) == 1;

        textBold0 = cursor.getInt(6) == 1;
        textColor0 = cursor.getInt(7);
        textFont0 = cursor.getInt(8);
        textSize0 = cursor.getInt(9);
        textLine0 = cursor.getInt(10);
        textItalic0 = cursor.getInt(11) == 1;

        textBold1 = cursor.getInt(12) == 1;
        textColor1 = cursor.getInt(13);
        textFont1 = cursor.getInt(14);
        textSize1 = cursor.getInt(15);
        textLine1 = cursor.getInt(16);
        textItalic1 = cursor.getInt(17) == 1;

        // Each slot takes six columns in the order bold, color, font, size, line, italic, and slot
        // n starts at column 6 + 6n; for example slot 2 covers 18 to 23 and slot 4 covers 30 to
        // 35. Rows for widgets without text settings leave slots 2 to 4 at zero and false.
        if(hasTextSettings(widgetKey0)) {
            textBold2 = cursor.getInt(18) == 1;
            textColor2 = cursor.getInt(19);
            textFont2 = cursor.getInt(20);
            textSize2 = cursor.getInt(21);
            textLine2 = cursor.getInt(22);
            textItalic2 = cursor.getInt(23) == 1;

            // For the other text-setting widgets, slots 3 and 4 stay zero and false here.
            if(isWidget4x2(widgetKey0)) {
                textBold3 = cursor.getInt(24) == 1;
                textColor3 = cursor.getInt(25);
                textFont3 = cursor.getInt(26);
                textSize3 = cursor.getInt(27);
                textLine3 = cursor.getInt(28);
                textItalic3 = cursor.getInt(29) == 1;

                textBold4 = cursor.getInt(30) == 1;
                textColor4 = cursor.getInt(31);
                textFont4 = cursor.getInt(32);
                textSize4 = cursor.getInt(33);
                textLine4 = cursor.getInt(34);
                textItalic4 = cursor.getInt(35) == 1;
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to either method
     * needs the same change in the other.
     */
    private WidgetPrefData(Parcel parcel) {
        background = parcel.readInt();
        icons = parcel.readInt();
        artColor = parcel.readInt();
        // Flags written as 1 or 0 read back the same with == 1 here and with != 0 below.
        coverShow = parcel.readByte() == 1;
        title = parcel.readString();
        // widgetKey is read before the slot branches so that the same key that chose what was
        // written also chooses what is read.
        widgetKey = parcel.readString();

        textFont0 = parcel.readInt();
        textSize0 = parcel.readInt();
        textColor0 = parcel.readInt();
        textLine0 = parcel.readInt();
        textItalic0 = parcel.readByte() != 0;
        textBold0 = parcel.readByte() != 0;

        textFont1 = parcel.readInt();
        textSize1 = parcel.readInt();
        textColor1 = parcel.readInt();
        textLine1 = parcel.readInt();
        textItalic1 = parcel.readByte() != 0;
        textBold1 = parcel.readByte() != 0;

        if(hasTextSettings(widgetKey)) {
            textFont2 = parcel.readInt();
            textSize2 = parcel.readInt();
            textColor2 = parcel.readInt();
            textLine2 = parcel.readInt();
            textItalic2 = parcel.readByte() != 0;
            textBold2 = parcel.readByte() != 0;

            if(isWidget4x2(widgetKey)) {
                textFont3 = parcel.readInt();
                textSize3 = parcel.readInt();
                textColor3 = parcel.readInt();
                textLine3 = parcel.readInt();
                textItalic3 = parcel.readByte() != 0;
                textBold3 = parcel.readByte() != 0;

                textFont4 = parcel.readInt();
                textSize4 = parcel.readInt();
                textColor4 = parcel.readInt();
                textLine4 = parcel.readInt();
                textItalic4 = parcel.readByte() != 0;
                textBold4 = parcel.readByte() != 0;
            }
        }
    }

    /**
     * Matches the 4x2 widget by either its name or its type, so keys of both forms are handled the
     * same way.
     */
    public static boolean isWidget4x2(String widgetKey) {
        return widgetKey.equals(Widget4x2.Companion.getWidgetName()) ||
                widgetKey.equals(Widget4x2.Companion.getWidgetType());
    }

    /**
     * True for the two 4x1 widgets and the 4x2 widget, by name or type. Because 4x2 is included, a
     * key that passes isWidget4x2 also passes this check, which is why the 4x2 checks sit inside
     * this one.
     */
    public static boolean hasTextSettings(String widgetKey) {
        return (widgetKey.equals(Widget4x1_1.Companion.getWidgetName()) ||
                widgetKey.equals(Widget4x1_2.Companion.getWidgetName()) ||
                widgetKey.equals(Widget4x2.Companion.getWidgetName()) ||
                widgetKey.equals(Widget4x1_1.Companion.getWidgetType()) ||
                widgetKey.equals(Widget4x1_2.Companion.getWidgetType()) ||
                widgetKey.equals(Widget4x2.Companion.getWidgetType()));
    }

    /**
     * Each value falls back to its default when its key is absent. Keys join a base name with
     * widgetKey; for example "text_size0" with key "K" gives "text_size0K", and with no entry
     * under it textSize0 becomes 3.
     */
    public void load(SharedPreferences sp) {
        coverShow = sp.getBoolean("cover_show" + widgetKey, true);
        background = sp.getInt("background" + widgetKey, 0x90000000);
        icons = sp.getInt("icons" + widgetKey, 0xffffffff);
        artColor = sp.getInt("art_color" + widgetKey, 0xffffffff);

        textFont0 = sp.getInt("text_font0" + widgetKey, 0);
        textBold0 = sp.getBoolean("text_bold0" + widgetKey, true);
        textItalic0 = sp.getBoolean("text_italic0" + widgetKey, false);
        textSize0 = sp.getInt("text_size0" + widgetKey, 3);
        textColor0 = sp.getInt("text_color0" + widgetKey, 0xffe4f2fa);
        textLine0 = sp.getInt("text_line0" + widgetKey, 2);

        textFont1 = sp.getInt("text_font1" + widgetKey, 0);
        textBold1 = sp.getBoolean("text_bold1" + widgetKey, false);
        textItalic1 = sp.getBoolean("text_italic1" + widgetKey, false);
        textSize1 = sp.getInt("text_size1" + widgetKey, 3);
        textColor1 = sp.getInt("text_color1" + widgetKey, 0xffe4f2fa);
        textLine1 = sp.getInt("text_line1" + widgetKey, 1);

        // Slot 2 and slot 3 are read for every text-setting widget, and slot 4 only for the 4x2
        // widget. Save writes slot 3 only for the 4x2 widget, so the other widgets get slot 3 from
        // the defaults here.
        if(hasTextSettings(widgetKey)) {
            textFont2 = sp.getInt("text_font2" + widgetKey, 0);
            textBold2 = sp.getBoolean("text_bold2" + widgetKey, false);
            textItalic2 = sp.getBoolean("text_italic2" + widgetKey, false);
            textSize2 = sp.getInt("text_size2" + widgetKey, 3);
            textColor2 = sp.getInt("text_color2" + widgetKey, 0xffe4f2fa);
            textLine2 = sp.getInt("text_line2" + widgetKey, 12);

            textFont3 = sp.getInt("text_font3" + widgetKey, 0);
            textBold3 = sp.getBoolean("text_bold3" + widgetKey, false);
            textItalic3 = sp.getBoolean("text_italic3" + widgetKey, false);
            textSize3 = sp.getInt("text_size3" + widgetKey, 3);
            textColor3 = sp.getInt("text_color3" + widgetKey, 0xffe4f2fa);
            textLine3 = sp.getInt("text_line3" + widgetKey, 5);

            if(isWidget4x2(widgetKey)) {
                textFont4 = sp.getInt("text_font4" + widgetKey, 0);
                textBold4 = sp.getBoolean("text_bold4" + widgetKey, false);
                textItalic4 = sp.getBoolean("text_italic4" + widgetKey, false);
                textSize4 = sp.getInt("text_size4" + widgetKey, 3);
                textColor4 = sp.getInt("text_color4" + widgetKey, 0xffe4f2fa);
                textLine4 = sp.getInt("text_line4" + widgetKey, 6);
            }
        }
    }

    /**
     * Wraps clone in a method without a checked exception. Object.clone throws
     * CloneNotSupportedException only for classes that do not implement Cloneable, and this class
     * does; if it is ever thrown, it is logged and rethrown unchecked.
     */
    public WidgetPrefData copy() {
        try {
            return (WidgetPrefData) clone();
        } catch (CloneNotSupportedException e) {
            AppLogger.INSTANCE.logException(e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes up to three separate edits, each committed asynchronously with apply(): the base
     * settings with slots 0 and 1, then slot 2, then slots 3 and 4. The key names must match those
     * in load.
     */
    public void save(SharedPreferences spWidgetPref) {
        spWidgetPref.edit()
                .putInt("background" + widgetKey, background)
                .putInt("icons" + widgetKey, icons)
                .putInt("art_color" + widgetKey, artColor)
                .putBoolean("cover_show" + widgetKey, coverShow)

                .putBoolean("text_bold0" + widgetKey, textBold0)
                .putBoolean("text_italic0" + widgetKey, textItalic0)
                .putInt("text_color0" + widgetKey, textColor0)
                .putInt("text_font0" + widgetKey, textFont0)
                .putInt("text_size0" + widgetKey, textSize0)
                .putInt("text_line0" + widgetKey, textLine0)

                .putBoolean("text_bold1" + widgetKey, textBold1)
                .putBoolean("text_italic1" + widgetKey, textItalic1)
                .putInt("text_color1" + widgetKey, textColor1)
                .putInt("text_font1" + widgetKey, textFont1)
                .putInt("text_size1" + widgetKey, textSize1)
                .putInt("text_line1" + widgetKey, textLine1)

                .apply();
        // Only widgets with text settings store slot 2; other widgets write no slot keys beyond 0
        // and 1.
        if(hasTextSettings(widgetKey)) {
            spWidgetPref.edit()
                    .putBoolean("text_bold2" + widgetKey, textBold2)
                    .putBoolean("text_italic2" + widgetKey, textItalic2)
                    .putInt("text_color2" + widgetKey, textColor2)
                    .putInt("text_font2" + widgetKey, textFont2)
                    .putInt("text_size2" + widgetKey, textSize2)
                    .putInt("text_line2" + widgetKey, textLine2)
                    .apply();

            // Slots 3 and 4 are stored only for the 4x2 widget.
            if(isWidget4x2(widgetKey)) {
                spWidgetPref.edit()
                        .putBoolean("text_bold3" + widgetKey, textBold3)
                        .putBoolean("text_italic3" + widgetKey, textItalic3)
                        .putInt("text_color3" + widgetKey, textColor3)
                        .putInt("text_font3" + widgetKey, textFont3)
                        .putInt("text_size3" + widgetKey, textSize3)
                        .putInt("text_line3" + widgetKey, textLine3)

                        .putBoolean("text_bold4" + widgetKey, textBold4)
                        .putBoolean("text_italic4" + widgetKey, textItalic4)
                        .putInt("text_color4" + widgetKey, textColor4)
                        .putInt("text_font4" + widgetKey, textFont4)
                        .putInt("text_size4" + widgetKey, textSize4)
                        .putInt("text_line4" + widgetKey, textLine4)
                        .apply();
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a field-by-field copy, so the copy's int and boolean settings can be
        // changed without touching the original; title and widgetKey point to the same immutable
        // strings.
        WidgetPrefData clone = (WidgetPrefData) super.clone();

        clone.title = title;
        clone.widgetKey = widgetKey;
        return clone;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Order is background, icons, artColor, coverShow, title, widgetKey, then each slot as font,
     * size, color, line, italic, bold. This order differs from the Cursor column order and must
     * match the Parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(background);
        parcel.writeInt(icons);
        parcel.writeInt(artColor);

        // Flags go in as one byte each, 1 for true and 0 for false.
        parcel.writeByte(coverShow ?(byte)1:(byte)0);
        parcel.writeString(title);
        parcel.writeString(widgetKey);

        parcel.writeInt(textFont0);
        parcel.writeInt(textSize0);
        parcel.writeInt(textColor0);
        parcel.writeInt(textLine0);
        parcel.writeByte(textItalic0 ?(byte)1:(byte)0);
        parcel.writeByte(textBold0 ?(byte)1:(byte)0);

        parcel.writeInt(textFont1);
        parcel.writeInt(textSize1);
        parcel.writeInt(textColor1);
        parcel.writeInt(textLine1);
        parcel.writeByte(textItalic1 ?(byte)1:(byte)0);
        parcel.writeByte(textBold1 ?(byte)1:(byte)0);

        // Writes the same slots the Parcel constructor will read for this widgetKey: slot 2 for
        // text-setting widgets, and slots 3 and 4 only for the 4x2 widget.
        if(hasTextSettings(widgetKey)) {
            parcel.writeInt(textFont2);
            parcel.writeInt(textSize2);
            parcel.writeInt(textColor2);
            parcel.writeInt(textLine2);
            parcel.writeByte(textItalic2 ?(byte)1:(byte)0);
            parcel.writeByte(textBold2 ?(byte)1:(byte)0);

            if(isWidget4x2(widgetKey)) {
                parcel.writeInt(textFont3);
                parcel.writeInt(textSize3);
                parcel.writeInt(textColor3);
                parcel.writeInt(textLine3);
                parcel.writeByte(textItalic3 ?(byte)1:(byte)0);
                parcel.writeByte(textBold3 ?(byte)1:(byte)0);

                parcel.writeInt(textFont4);
                parcel.writeInt(textSize4);
                parcel.writeInt(textColor4);
                parcel.writeInt(textLine4);
                parcel.writeByte(textItalic4 ?(byte)1:(byte)0);
                parcel.writeByte(textBold4 ?(byte)1:(byte)0);
            }
        }
    }
}
