package com.priralin.dailyconfesson.util;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.model.BlessingPicture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates as the server names them ("yyyy-MM-dd"), sizes and the archive lock.
 */
public class Helper {

    public static int convertDpToPx(int dp) {
        float density = DailyVersesApplication.getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public static String getCurrentDate() {
        return formatDate(now());
    }

    /**
     * The day before today, across month and year ends (1 March gives the last day of February).
     */
    public static String getPreviousDayDate() {
        Calendar calendar = now();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return formatDate(calendar);
    }

    private static Calendar now() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }

    private static String formatDate(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * Writes the picture last shown to a file in the app's files folder.
     */
    public static void serializePictureToFile(BlessingPicture blessingPicture) {
        File file = new File(DailyVersesApplication.getContext().getFilesDir(), "blessing_picture.ser");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(blessingPicture);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A month later than the current one is locked; the current month and earlier ones are open.
     * monthText is the month's English name, e.g. "December".
     */
    public static boolean canSeeArchive(String year, String monthText) {
        Calendar archive = Calendar.getInstance();
        try {
            archive.setTime(new SimpleDateFormat("MMMM yyyy", Locale.US).parse(monthText + " " + year));
        } catch (ParseException e) {
            return false;
        }
        Calendar today = now();
        int archiveMonth = archive.get(Calendar.YEAR) * 12 + archive.get(Calendar.MONTH);
        return archiveMonth <= today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH);
    }
}
