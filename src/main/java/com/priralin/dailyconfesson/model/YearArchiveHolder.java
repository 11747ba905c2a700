/*
 * Pairs a year string with that year's month groups; the given list is stored as is, not copied,
 * so later changes to it show here.
 */
package com.priralin.dailyconfesson.model;

import java.util.ArrayList;

public class YearArchiveHolder {
    private String mYear;
    private ArrayList<ArchivePictureHolder> mArchivePictureHolderList;

    public YearArchiveHolder(String year, ArrayList<ArchivePictureHolder> archivePictureHolders) {
        mYear = year;
        mArchivePictureHolderList = archivePictureHolders;
    }

    public ArrayList<ArchivePictureHolder> getArchivePictureHolderList() {
        return mArchivePictureHolderList;
    }

    public String getYear() {
        return mYear;
    }
}
