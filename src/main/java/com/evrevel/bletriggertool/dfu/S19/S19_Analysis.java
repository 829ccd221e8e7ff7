/*
 * Parses the text of an S-record (.S19) file into one S19_Code per row and checks each row's
 * checksum. The result is reported through Callback_S19 from inside the constructor, so the
 * callback has already run when construction returns. The constructor counts the rows, then walks
 * the characters row by row, copying each row's hex characters after the count into S_RowData.
 * getS19Format then decodes those characters, splits address from data by row type and checks the
 * sum. It passes its results back through the RowDataType, RowAddress and RowData fields, so it
 * must run before those fields are read for a row.
 */
package com.evrevel.bletriggertool.dfu.S19;

import com.evrevel.bletriggertool.FormatConvert.FormatConvert;

/**
 * *.S19 File Format Analysis
 * 把讀出來的 .S19 資料作解析
 * 保留並回傳給上層需要的資料
 */
public class S19_Analysis {
    // 宣告常數
    private static final byte START_CODE = (byte) 0x53;
    /**
     * Character offsets from a row's 'S': the type digit, two count characters, then address, data
     * and checksum as hex pairs.
     */
    private static final int START_INDEX = 0;
    private static final int TYPE_INDEX = 1;
    private static final int COUNT1_INDEX = 2;
    private static final int COUNT2_INDEX = 3;
    private static final int ADDRESS_START_INDEX = 4;

    // 宣告需要參數
    private int FileDataLength;
    /**
     * FileData holds the whole file as characters; S_RowData holds the current row's hex
     * characters from address through checksum, two per byte.
     */
    private char[] FileData;
    private char[] S_RowData;
    private int S_row;
    /**
     * Outputs of getS19Format for the current row; RowDataLength is the row's count byte, which
     * covers address, data and checksum bytes together.
     */
    private int RowDataType;
    private int RowDataLength;  //每行資料有幾 byte

    private byte[] RowAddress;
    private byte[] RowData;

    private S19_Code[] S19;

    private Callback_S19 Callback;

    // 讀取的 S19 資料
    public S19_Analysis(byte[] FileBuf,Callback_S19 Callback) {
        int Row_cnt=0;
        this.Callback = Callback;
        S_row=0;
        FileData = FormatConvert.getChars(FileBuf);

        FileDataLength = FileData.length;

        RowDataLength =0;
        // 尚未判斷出的類型
        RowDataType = 10;

        // 計算總共資料有幾行 S
        for (int i = 0;i< FileDataLength; i++){
            // Every 'S' in the buffer counts as a row; hex digits never include 'S', so in a
            // well-formed file these are exactly the row starts.
            if (FileData[i]== 'S'){
                S_row++;
            }
        }

        S19 = new S19_Code[S_row];
        int i =0;
        while (true){
            if (i< FileDataLength && FileData[i]=='S'){
                // The two count characters are decoded as one hex byte and masked to 0..255; for a
                // row beginning "S113" the count "13" gives 19 bytes, that is 38 hex characters.
                RowDataLength = (FormatConvert.StringHexToByte(new StringBuilder().append(FileData[i+COUNT1_INDEX]).append(FileData[i+COUNT2_INDEX]))[0] & 0xff);
                S_RowData = new char[RowDataLength *2];

                // 從 Address開始直到:C Checksum 提出來
                int addressStart = i+ADDRESS_START_INDEX;
                int j = 0;
                // Copies exactly RowDataLength*2 characters starting at the address, so the
                // end-of-line characters are left out.
                for (int k = addressStart; k < addressStart+(RowDataLength*2); k ++){
                    S_RowData[j ++] = FileData[k];
                }

                // getS19Format returns false on a bad checksum or on a type digit other than 0, 1,
                // 2, 3, 5, 7, 8 or 9, and that stops the parse.
                if (getS19Format(FileData[i+TYPE_INDEX]) != false ){
                    // 取得資料沒問題後，把有效資料放到 S19_Code 的物件裡面
                    S19[Row_cnt]= new S19_Code(RowDataType, RowData,RowAddress);
                    Row_cnt ++;
                    // Jumps to the next row's 'S': 4 header characters, plus 2n hex characters,
                    // plus 2 end-of-line characters, so each row is taken to end in exactly two
                    // characters such as CR LF; with n = 19 the step is 44.
                    i += (3+2 + (RowDataLength * 2)) +1;       //開始到尾(肩膀)到'S'的距離
                }else {
                    // 有資料錯誤
                    Callback.onAnalysisFailure();
                    break;
                }
            }
            else {
                // Any non-'S' character at a row start, or the end of the buffer, ends parsing.
                // Success requires every counted 'S' to have become a record and a second row that
                // is S1, S2 or S3.
                if (S_row == Row_cnt && S_row > 1){
                    // 第二行是 S1,S2,S3其中一個，就當作是 OK
                    if ((S19[1].getType() == S19_Code.TYPE_S1) || (S19[1].getType() == S19_Code.TYPE_S2) ||(S19[1].getType() == S19_Code.TYPE_S3)){
                        Callback.onAnalysisSuccess(S19);
                        break;
                    }
                }
                // Reached on a count mismatch, on fewer than two rows, or when the second row is
                // not a data row; every break in this loop follows exactly one callback.
                Callback.onAnalysisFailure();
                break;
            }
        }
    }

    // 依照 "TYPE" 來決定其格式，並把資料萃取出來
    private boolean getS19Format(char type){
        // Decodes the row into RowDataLength bytes. The type digit then chooses how many leading
        // bytes form RowAddress (2, 3 or 4); the rest, without the final checksum byte, become
        // RowData.
        StringBuilder builder = new StringBuilder();
        for (int i =0; i< RowDataLength *2; i ++) {
            builder.append(S_RowData[i]);
        }
        byte[] S_RowTmp = FormatConvert.StringHexToByte(builder);
        // The sum starts from the count byte and adds every byte, checksum included, wrapping on
        // byte overflow; a valid row totals 0xFF, for example count 03, address 00 00 and checksum
        // FC give 03+00+00+FC = FF.
        byte CheckSum =(byte) RowDataLength;
        boolean HasData =false;

        switch(type){
            //S0 len:2
            case '0':
                RowDataType = S19_Code.TYPE_S0;
                RowAddress = new byte[2];
                // Data length is the count minus the address bytes minus the checksum byte, so a
                // count of 3 leaves RowData empty.
                RowData = new byte[RowDataLength-2-1];
                for (int i =0; i< RowDataLength; i ++){
                    CheckSum+=S_RowTmp[i];
                    if ( i < 2 ){
                        RowAddress[i]= S_RowTmp[i];
                    }else if(( i < (RowDataLength-1) ) && (i >1) ){
                        RowData[i-2]= S_RowTmp[i];
                    }
                }
                if (CheckSum == (byte) 0xFF)
                    HasData =true;
                break;
            //S1 len:2
            case '1':
                RowDataType = S19_Code.TYPE_S1;
                RowAddress = new byte[2];
                RowData = new byte[RowDataLength-2-1];
                for (int i =0; i< RowDataLength; i ++){
                    CheckSum+=S_RowTmp[i];
                    if ( i < 2 ){
                        RowAddress[i] = S_RowTmp[i];
                    }else if(( i < (RowDataLength-1) ) && (i >1) ){
                        RowData[i-2] = S_RowTmp[i];
                    }
                }
                if (CheckSum == (byte) 0xFF)
                    HasData =true;
                break;
            //S2 len:3
            case '2':
                // S2 and S8 use 3 address bytes and S3 and S7 use 4; the layout is otherwise the
                // same as for S0.
                RowDataType = S19_Code.TYPE_S2;
                RowAddress = new byte[3];
                RowData = new byte[RowDataLength-3-1];
                for (int i =0; i< RowDataLength; i ++) {
                    CheckSum += S_RowTmp[i];
                    if (i < 3) {
                        RowAddress[i] = S_RowTmp[i];
                    } else if ((i < (RowDataLength - 1)) && (i > 2)) {
                        RowData[i - 3] = S_RowTmp[i];
                    }
                }
                if (CheckSum == (byte) 0xFF)
                    HasData =true;
                break;
            //S3 len:4
            case '3':
                RowDataType = S19_Code.TYPE_S3;
                RowAddress = new byte[4];
                RowData = new byte[RowDataLength-4-1];
                for (int i =0; i< RowDataLength; i ++) {
                    CheckSum += S_RowTmp[i];
                    if (i < 4) {
                        RowAddress[i] = S_RowTmp[i];
                    } else if ((i < (RowDataLength - 1)) && (i > 3)) {
                        RowData[i - 4] = S_RowTmp[i];
                    }
                }
                if (CheckSum == (byte) 0xFF)
                    HasData =true;
                break;
            //S5 len:2
            case '5':
                RowDataType = S19_Code.TYPE_S5;
                RowAddress = new byte[2];
                RowData = new byte[RowDataLength-2-1];
                for (int i =0; i< RowDataLength; i ++) {
                    CheckSum += S_RowTmp[i];
                    if (i < 2) {
                        RowAddress[i] = S_RowTmp[i];
                    } else if ((i < (RowDataLength - 1)) && (i > 1)) {
                        RowData[i - 2] = S_RowTmp[i];
                    }
                }
                if (CheckSum == (byte) 0xFF)
                    HasData =true;
                break;
            //S7 len:4
            case '7':
                RowDataType = S19_Code.TYPE_S7;
                RowAddress = new byte[4];
                RowData = new byte[RowDataLength-4-1];
                for (int i =0; i< RowDataLength; i ++) {
                    CheckSum += S_RowTmp[i];
                    if (i < 4) {
                        RowAddress[i] = S_RowTmp[i];
                    } else if ((i < (RowDataLength - 1)) && (i > 3)) {
                        RowData[i - 4] = S_RowTmp[i];
                    }
                }
                if (CheckSum == (byte) 0xFF)
                    HasData =true;
                break;
            //S8 len:3
            case '8':
                RowDataType = S19_Code.TYPE_S8;
                RowAddress = new byte[3];
                RowData = new byte[RowDataLength-3-1];
                for (int i =0; i< RowDataLength; i ++) {
                    CheckSum += S_RowTmp[i];
                    if (i < 3) {
                        RowAddress[i] = S_RowTmp[i];
                    } else if ((i < (RowDataLength - 1)) && (i > 2)) {
                        RowData[i - 3] = S_RowTmp[i];
                    }
                }
                if (CheckSum == (byte) 0xFF)
                    HasData =true;
                break;
            //S9 len:2
            case '9':
                RowDataType = S19_Code.TYPE_S9;
                RowAddress = new byte[2];
                RowData = new byte[RowDataLength-2-1];
                for (int i =0; i< RowDataLength; i ++){
                    CheckSum+=S_RowTmp[i];
                    if ( i < 2 ){
                        RowAddress[i]= S_RowTmp[i];
                    }else if(( i < (RowDataLength-1) ) && (i >1) ){
                        RowData[i-2]= S_RowTmp[i];
                    }
                }
                if (CheckSum == (byte) 0xFF)
                    HasData =true;
                break;
            // Any other digit, including '4' and '6', leaves HasData false and the fields from the
            // previous row unchanged.
            default:
                break;
        }
        return HasData;
    }

}
