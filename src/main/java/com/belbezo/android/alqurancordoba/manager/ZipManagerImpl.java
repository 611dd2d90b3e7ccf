/*
 * Keeps download records for the archive entities in a local SQLite database, using the query,
 * save and update helpers inherited from Sqlite2Manager. generateAllJuz seeds thirty records
 * marked not downloaded, updateZip marks one as downloaded, and the finders build their where
 * clauses by joining the idx and zipType values into the text.
 */
package com.belbezo.android.alqurancordoba.manager;

import android.content.Context;

import com.belbezo.android.alqurancordoba.business.sql.impl.ZipImpl;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.manager.Sqlite2Manager;

import java.util.List;
import java.util.UUID;

public class ZipManagerImpl extends Sqlite2Manager{

    public ZipManagerImpl(Context context) {
        super(context, "cordobatablet.db", 2, ZipImpl.class);
    }


    public void generateAllJuz(String rootUrl){
        // Runs index from 1 to 30 inclusive, so one call saves thirty records, all with the same
        // url.
        for(int index=1; index<=30; index++){
            ZipImpl juz = new ZipImpl();
            juz.setIndex(index);
            juz.setUrl(rootUrl);
            juz.setInfo("UN_DOWNLOADED");
            juz.setDownloaded(false);

            // A fresh random UUID, so every record of every call gets a different urlHash.
            juz.setUrlHash(UUID.randomUUID().toString());

            saveEntity(juz);
        }
        close();
    }

    public ZipImpl updateZip(int index, String zipType) {
        // Does nothing and returns null unless getZip finds exactly one match.
        ZipImpl juz = getZip(index, zipType);
        if(juz!=null){
            juz.setInfo("DOWNLOADED");
            juz.setDownloaded(true);
            updateEntity(juz);
        }
        return juz;
    }

    public ZipImpl updateZip(ZipImpl juz) {
        if(juz!=null){
            juz.setInfo("DOWNLOADED");
            juz.setDownloaded(true);
            updateEntity(juz);
        }
        return juz;
    }

    public ZipImpl getZip(int index, String zipType){
        List<ZipImpl> listJuz = queryHelper(allColums(),"idx = "+index + " and zipType='"+zipType+"'", null, null);
        Logger.log("listJuz=>"+listJuz.size());
        // Null both when nothing matches and when several records match; two records with idx 3
        // and the same zipType give null.
        return listJuz.size()==1?listJuz.get(0):null;
    }

    public List<ZipImpl> findAllZip(String arrIndex, String zipType){
        // arrIndex goes into the IN list as given, so it must already be comma-separated numbers
        // such as 1,2,3.
        List<ZipImpl> listJuz = queryHelper(allColums(), "idx in ("+arrIndex+") and zipType='"+zipType+"'", null, null);
        Logger.log("listJuz=>"+listJuz.size());
        return listJuz;
    }

    public List<ZipImpl> findAllZipByType(String zipType){
        List<ZipImpl> listJuz = queryHelper(allColums(), "zipType='"+zipType+"'", null, null);
        Logger.log("listJuz=>"+listJuz.size());
        return listJuz;
    }

    public List<ZipImpl> findAllJuz(){
        // No filter here, so every record is returned whatever its zipType.
        return queryHelper(allColums());
    }

}
