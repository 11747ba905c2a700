/*
 * Groups blessing pictures under one month of one year, with a long and a short month label; the
 * pictures keep the order in which they are added.
 */
package com.priralin.dailyconfesson.model;

import java.util.ArrayList;

public class ArchivePictureHolder {
    private String mMonthText;
    private String mMonthShort;
    private String mYear;

    private ArrayList<BlessingPicture> mBlessingPictures;

    /**
     * Takes its parameters as long month, year, short month, which is not the order of the fields.
     */
    public ArchivePictureHolder(String monthText, String year, String monthShort) {
        mBlessingPictures = new ArrayList<>();

        mMonthText = monthText;
        mYear = year;
        mMonthShort = monthShort;
    }

    public void addBlessingPicture(BlessingPicture blessingPicture) {
        mBlessingPictures.add(blessingPicture);
    }

    /**
     * Returns the internal list itself, so the caller and this holder see the same changes.
     */
    public ArrayList<BlessingPicture> getArchivePictures() {
        return mBlessingPictures;
    }

    public String getMonthShort() {
        return mMonthShort;
    }

    public String getMonthText() {
        return mMonthText;
    }

    public String getYear() {
        return mYear;
    }
}
