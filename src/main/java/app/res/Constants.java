/*
 * Holds three strings built while the class initializes, plus the default map position. Each
 * string comes from an anonymous object whose toString fills a 38-byte array, taking each byte
 * from an int shifted right. It then decodes the array with the platform's default charset. The
 * object itself is dropped once toString has returned its string.
 */
package app.res;

public final class Constants {
    /**
     * The anonymous class exists only to run this toString once during static initialization. As a
     * result, the first access to any member of Constants builds all three strings.
     */
    public static final String text1 = new Object() {
        int t;

        @Override
        public String toString() {
            // All 38 slots are assigned below, so no default zero byte is left in the array.
            byte[] buf = new byte[38];
            // The >>> operator shifts in zero bits, so a negative int becomes non-negative before
            // the cast. The byte cast then keeps only the low 8 bits, and a value with its top bit
            // set becomes a negative Java byte.
            buf[0] = (byte) (766390763 >>> 7);
            buf[1] = (byte) (415449975 >>> 17);
            buf[2] = (byte) (-922869670 >>> 1);
            buf[3] = (byte) (-1729911268 >>> 4);
            buf[4] = (byte) (991693279 >>> 14);
            buf[5] = (byte) (-917094175 >>> 1);
            buf[6] = (byte) (-433431576 >>> 9);
            buf[7] = (byte) (-966037312 >>> 8);
            buf[8] = (byte) (893754727 >>> 6);
            buf[9] = (byte) (-1383302460 >>> 1);
            buf[10] = (byte) (-471790770 >>> 6);
            buf[11] = (byte) (-636173487 >>> 4);
            buf[12] = (byte) (232875650 >>> 5);
            buf[13] = (byte) (1721533499 >>> 21);
            buf[14] = (byte) (1176226448 >>> 15);
            buf[15] = (byte) (1083752744 >>> 15);
            buf[16] = (byte) (-1368881822 >>> 17);
            buf[17] = (byte) (-597323554 >>> 17);
            buf[18] = (byte) (480715757 >>> 13);
            buf[19] = (byte) (-2027788508 >>> 5);
            buf[20] = (byte) (256250477 >>> 13);
            buf[21] = (byte) (-217690860 >>> 13);
            buf[22] = (byte) (-871811692 >>> 8);
            buf[23] = (byte) (-395506577 >>> 1);
            buf[24] = (byte) (-54245697 >>> 18);
            buf[25] = (byte) (-1945523000 >>> 11);
            buf[26] = (byte) (103949162 >>> 21);
            buf[27] = (byte) (110617698 >>> 12);
            buf[28] = (byte) (-835514394 >>> 22);
            buf[29] = (byte) (874265018 >>> 15);
            buf[30] = (byte) (430642505 >>> 19);
            buf[31] = (byte) (-878029628 >>> 2);
            buf[32] = (byte) (911229604 >>> 24);
            buf[33] = (byte) (219598398 >>> 6);
            buf[34] = (byte) (-8504965 >>> 8);
            buf[35] = (byte) (1497625401 >>> 4);
            buf[36] = (byte) (-331944591 >>> 16);
            t = 1642273786;
            buf[37] = (byte) (1642273786 >>> 7);
            // new String(byte[]) decodes with the default charset, so the resulting text depends
            // on which charset that is.
            return new String(buf);
        }
    }.toString();
    /**
     * Built the same way as text1 with its own literals. Its length in chars can be below 38 if
     * the charset joins several bytes into one character.
     */
    public static final String text2 = new Object() {
        int t;

        @Override
        public String toString() {
            byte[] buf = new byte[38];
            buf[0] = (byte) (1757845805 >>> 17);
            buf[1] = (byte) (-666778177 >>> 22);
            buf[2] = (byte) (354031258 >>> 7);
            buf[3] = (byte) (969400515 >>> 1);
            buf[4] = (byte) (-1328462624 >>> 1);
            buf[5] = (byte) (1425770430 >>> 11);
            buf[6] = (byte) (-1938630902 >>> 12);
            buf[7] = (byte) (-1528757417 >>> 17);
            buf[8] = (byte) (1061603562 >>> 1);
            buf[9] = (byte) (1287924586 >>> 17);
            buf[10] = (byte) (770986223 >>> 24);
            buf[11] = (byte) (1527603939 >>> 14);
            buf[12] = (byte) (-1883856475 >>> 3);
            buf[13] = (byte) (-214144531 >>> 9);
            buf[14] = (byte) (-1678144786 >>> 23);
            buf[15] = (byte) (1845334804 >>> 4);
            buf[16] = (byte) (-49903767 >>> 13);
            buf[17] = (byte) (-312449976 >>> 9);
            buf[18] = (byte) (1849252893 >>> 16);
            buf[19] = (byte) (-1662475372 >>> 23);
            buf[20] = (byte) (1278290630 >>> 22);
            buf[21] = (byte) (140718895 >>> 4);
            buf[22] = (byte) (-1016448406 >>> 1);
            buf[23] = (byte) (-1152517887 >>> 14);
            buf[24] = (byte) (-1406038724 >>> 16);
            buf[25] = (byte) (1759094953 >>> 11);
            buf[26] = (byte) (-1769192647 >>> 14);
            buf[27] = (byte) (801399245 >>> 24);
            buf[28] = (byte) (508425028 >>> 4);
            buf[29] = (byte) (931581073 >>> 6);
            buf[30] = (byte) (-987862830 >>> 2);
            buf[31] = (byte) (994996620 >>> 9);
            buf[32] = (byte) (1362243022 >>> 16);
            buf[33] = (byte) (-889599464 >>> 11);
            buf[34] = (byte) (1365698968 >>> 3);
            buf[35] = (byte) (1624038633 >>> 14);
            buf[36] = (byte) (-1529670052 >>> 12);
            t = -875776096;
            buf[37] = (byte) (-875776096 >>> 14);
            return new String(buf);
        }
    }.toString();
    /**
     * This is built the same way again. Static fields initialize in textual order, so text1 and
     * text2 already exist when this runs.
     */
    public static final String text3 = new Object() {
        int t;

        @Override
        public String toString() {
            byte[] buf = new byte[38];
            buf[0] = (byte) (-379372733 >>> 16);
            buf[1] = (byte) (-899609614 >>> 16);
            buf[2] = (byte) (-1703318793 >>> 11);
            buf[3] = (byte) (-857335445 >>> 12);
            buf[4] = (byte) (-19132076 >>> 14);
            buf[5] = (byte) (1322484949 >>> 11);
            buf[6] = (byte) (-1490705260 >>> 13);
            buf[7] = (byte) (1351195872 >>> 1);
            buf[8] = (byte) (-1916987158 >>> 1);
            buf[9] = (byte) (-1036949477 >>> 15);
            buf[10] = (byte) (1553992539 >>> 6);
            buf[11] = (byte) (-761048770 >>> 12);
            buf[12] = (byte) (-484297622 >>> 8);
            buf[13] = (byte) (-1853594813 >>> 4);
            buf[14] = (byte) (233241107 >>> 13);
            buf[15] = (byte) (-974550086 >>> 11);
            buf[16] = (byte) (-1026738020 >>> 14);
            buf[17] = (byte) (263694741 >>> 3);
            buf[18] = (byte) (-2144559946 >>> 7);
            buf[19] = (byte) (-1640385310 >>> 16);
            buf[20] = (byte) (25958258 >>> 14);
            buf[21] = (byte) (-431017200 >>> 21);
            buf[22] = (byte) (-1876740620 >>> 8);
            buf[23] = (byte) (925929237 >>> 24);
            buf[24] = (byte) (616241381 >>> 7);
            buf[25] = (byte) (1899301654 >>> 16);
            buf[26] = (byte) (419394094 >>> 23);
            buf[27] = (byte) (823631110 >>> 15);
            buf[28] = (byte) (-467650718 >>> 8);
            buf[29] = (byte) (943769146 >>> 10);
            buf[30] = (byte) (-1935635589 >>> 22);
            buf[31] = (byte) (-435539907 >>> 21);
            buf[32] = (byte) (420687688 >>> 12);
            buf[33] = (byte) (-2120854816 >>> 19);
            buf[34] = (byte) (-147627994 >>> 16);
            buf[35] = (byte) (1381091222 >>> 11);
            buf[36] = (byte) (-322267026 >>> 7);
            t = 1618123646;
            buf[37] = (byte) (1618123646 >>> 7);
            return new String(buf);
        }
    }.toString();
    /**
     * Boxed Float and Double fields are not compile-time constants, so callers read them at run
     * time instead of inlining them. Each is assigned here, so unboxing them cannot meet null.
     */
    public static final Float defaultZoom = 12f;
    /**
     * Latitude and longitude are separate fields, and a caller combines them into one point.
     * Together with defaultZoom, they describe a starting camera position.
     */
    public static final Double centerLatitude = 47.213857;
    public static final Double centerLongitude = -1.555287;
}
