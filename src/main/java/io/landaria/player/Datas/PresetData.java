/*
 * Holds one preset's values as public fields. Three constructors each fill one subset from code:
 * btn14 with band15 to band19; band20 to band24 with btn25; band0 to band12 with btn13 and btn27.
 * They leave everything else at 0, false or null. The Cursor constructor fills every field from a
 * row.
 */
package io.landaria.player.Datas;

import android.database.Cursor;

public class PresetData {
    public String name;
    public int band0, band1, band2, band3, band4, band5, band6, band7, band8, band9,
            band10, band11, band12;
    public boolean btn13, btn14;
    public int band15;
    public float band16, band17, band18, band19;

    public int band20, band21;
    public float band22, band23, band24;
    public boolean btn25;

    public boolean isStandart;
    public boolean btn27;

    public PresetData(boolean btn14, int band15, float band16, float band17, float band18, float band19) {
        this.btn14 = btn14;
        this.band15 = band15;
        this.band16 = band16;
        this.band17 = band17;
        this.band18 = band18;
        this.band19 = band19;
    }

    /**
     * Parameters map in order: t and b to band20 and band21, w, f and p to band22 to band24, and v
     * to btn25.
     */
    public PresetData(int t, int b, float w, float f, float p, boolean v) {
        band20 = t;
        band21 = b;
        band22 = w;
        band23 = f;
        band24 = p;
        btn25 = v;
    }


    /**
     * The last two arguments fill btn13 and btn27, and btn14 is not set by this constructor.
     */
    public PresetData(int b0, int b1, int b2, int b3, int b4, int b5, int b6, int b7, int b8, int b9, int b10, int b11, int b12,
                      boolean b13, boolean b27) {
        band0 = b0;
        band1 = b1;
        band2 = b2;
        band3 = b3;
        band4 = b4;
        band5 = b5;
        band6 = b6;
        band7 = b7;
        band8 = b8;
        band9 = b9;
        band10 = b10;
        band11 = b11;
        band12 = b12;
        btn13 = b13;
        btn27 = b27;
    }

    /**
     * Reads columns 0 to 28 in declaration order, name first, and integer flag columns count as
     * true only when exactly 1. It is the only constructor that sets name and isStandart.
     */
    public PresetData(Cursor cur) {
        this.name = cur.getString(0);
        band0 = cur.getInt(1);
        band1 = cur.getInt(2);
        band2 = cur.getInt(3);
        band3 = cur.getInt(4);
        band4 = cur.getInt(5);
        band5 = cur.getInt(6);
        band6 = cur.getInt(7);
        band7 = cur.getInt(8);
        band8 = cur.getInt(9);
        band9 = cur.getInt(10);
        band10 = cur.getInt(11);
        band11 = cur.getInt(12);
        band12 = cur.getInt(13);
        btn13 = cur.getInt(14) == 1;
        btn14 = cur.getInt(15) == 1;
        band15 = cur.getInt(16);
        band16 = cur.getFloat(17);
        band17 = cur.getFloat(18);
        band18 = cur.getFloat(19);
        band19 = cur.getFloat(20);

        band20 = cur.getInt(21);
        band21 = cur.getInt(22);
        band22 = cur.getFloat(23);
        band23 = cur.getFloat(24);
        band24 = cur.getFloat(25);
        btn25 = cur.getInt(26) == 1;
        isStandart = cur.getInt(27) == 1;
        btn27 = cur.getInt(28) == 1;
    }
}
