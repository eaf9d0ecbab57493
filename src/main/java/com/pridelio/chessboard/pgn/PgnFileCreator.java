/*
 * Writes a PGN game file: the seven header tags with the current date and a result token, optional
 * SetUp and FEN tags, then the stored movetext followed by the result again. createFile writes
 * that text into the app's external files directory. It returns the file, or null when external
 * storage is not mounted or writing throws an IOException.
 */
package com.pridelio.chessboard.pgn;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class PgnFileCreator {

    private String pgn, fen;

    public PgnFileCreator(){}

    public void addFEN(String fen) {
        this.fen = fen;
    }

    public void addPgn(String pgn) {
        this.pgn = pgn;
    }

    public String getFileAsString(boolean isTie, boolean whiteWins, boolean blackWins) {
        StringBuilder builder = new StringBuilder();
        String result;
        // A tie takes precedence over the win flags, and white over black; with no flag set the
        // result is "*" for an unfinished game.
        if (isTie) {
            result = "1/2-1/2";
        } else if (whiteWins){
            result = "1-0";
        } else if (blackWins){
            result = "0-1";
        } else {
            result = "*";
        }
        Calendar c = Calendar.getInstance();

        // Calendar.MONTH counts from 0, hence the +1; month and day are not zero-padded, so March
        // gives 3.
        builder.append("[Site \"Chessboard Chess App\"]\n")
                .append("[Date \"" + c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH)+1) + "." + c.get(Calendar.DATE) + "\"]\n")
                .append("[Event \"Chessboard App Game\"]\n")
                .append("[Round \"1\"]\n")
                .append("[White \"Mr. White\"]\n")
                .append("[Black \"Mr. Schwarz\"]\n")
                .append("[Result \"" + result + "\"]\n");
        // A FEN means the game starts from that position, which PGN signals with SetUp 1;
        // otherwise only the blank line between header and movetext is written.
        if (fen != null) {
            builder.append("[SetUp \"1\"]\n")
                    .append("[FEN \"" + fen + "\"]\n\n");
        } else {
            builder.append("\n");
        }
        builder.append(pgn)
                .append(" " + result + "\n\n");

        return builder.toString();
    }

    public File createFile(Context context, String fileName, boolean isTie, boolean whiteWins, boolean blackWins ) {
        File newFile = null;
        if (isExternalStorageWritable()) {
            try {
                File directory = getPgnStorageDir(context);
                File file = new File(directory, fileName);
                try (FileWriter writer = new FileWriter(file)) {
                    writer.append(getFileAsString(isTie, whiteWins, blackWins));
                    writer.flush();
                }
                newFile = file;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return newFile;
    }

    private boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private File getPgnStorageDir(Context context) {
        // Get the app's external files directory for this app.
        File file = context.getExternalFilesDir("Chessboard");
        // A failed mkdirs is only logged and the directory is still returned, so the later
        // FileWriter throws an IOException, which createFile catches.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.d("PGNFILECREATOR", "Directory not created");
            }
        }
        return file;
    }
}
