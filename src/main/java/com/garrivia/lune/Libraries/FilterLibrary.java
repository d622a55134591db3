/*
 * Holds a fixed catalogue of named colour filters, each backed by a tone-curve file in the raw
 * resources, and applies one to a bitmap with GPUImage. Names and resource ids sit in two parallel
 * lists filled in the same order, so one index selects both a filter's display name and its curve
 * file. Applying a filter renders the tone curve over the source image, then renders a normal
 * blend of that result over the source again.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.graphics.Bitmap;

import com.garrivia.lune.R;

import java.io.InputStream;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

public class FilterLibrary {
    /**
     * Parallel to names: entry i is the raw curve file for names.get(i), so the two lists must
     * always be added to together.
     */
    private ArrayList<Integer> resourceIds = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();

    /**
     * Registers 25 filters at indexes 0 to 24; the order here is the index order callers rely on.
     */
    public FilterLibrary() {

        names.add("AIRY");
        resourceIds.add(R.raw.airy);
        names.add("KRAFFT");
        resourceIds.add(R.raw.krafft);
        names.add("GENA");
        resourceIds.add(R.raw.gena);
        names.add("HUTTON");
        resourceIds.add(R.raw.hutton);
        names.add("LENARD");
        resourceIds.add(R.raw.lenard);
        names.add("OLIVER");
        resourceIds.add(R.raw.oliver);
        names.add("ISABEL");
        resourceIds.add(R.raw.isabel);
        names.add("PRINZ");
        resourceIds.add(R.raw.prinz);
        names.add("VEGA");
        resourceIds.add(R.raw.vega);
        names.add("WYLD");
        resourceIds.add(R.raw.wyld);
        names.add("RAMSAY");
        resourceIds.add(R.raw.ramsay);
        names.add("MILLS");
        resourceIds.add(R.raw.mills);
        names.add("KIRA");
        resourceIds.add(R.raw.kira);
        names.add("JOY");
        resourceIds.add(R.raw.joy);
        names.add("HUME");
        resourceIds.add(R.raw.hume);
        names.add("GODIN");
        resourceIds.add(R.raw.godin);
        names.add("DONNA");
        resourceIds.add(R.raw.donna);
        names.add("LOVELACE");
        resourceIds.add(R.raw.lovelace);
        names.add("NATASHA");
        resourceIds.add(R.raw.natasha);
        names.add("ORLOV");
        resourceIds.add(R.raw.orlov);
        names.add("RHEITA");
        resourceIds.add(R.raw.rheita);
        names.add("THEON");
        resourceIds.add(R.raw.theon);
        names.add("DALY");
        resourceIds.add(R.raw.daly);
        names.add("CASSINI");
        resourceIds.add(R.raw.cassini);
        names.add("ACOSTA");
        resourceIds.add(R.raw.acosta);
    }

    public int getCount() {
        return names.size();
    }

    /**
     * The index must lie between 0 and getCount()-1, otherwise ArrayList throws
     * IndexOutOfBoundsException; the same holds for getName.
     */
    public int getResourceId(int index) {
        return resourceIds.get(index);
    }

    /**
     * Does two offscreen GPU passes and returns a new bitmap, with mainBitmap as the input to
     * both. The first pass loads the curve file for index into a tone-curve filter. The second
     * pass sets that filtered bitmap as the second input of a normal blend filter whose first
     * input is mainBitmap.
     */
    public Bitmap applyFilter(Context context, Bitmap mainBitmap, int index) {
        GPUImage processor = new GPUImage(context);
        InputStream inputStream = context.getResources().openRawResource(getResourceId(index));
        GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
        toneCurveFilter.setFromCurveFileInputStream(inputStream);
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        filterGroup.addFilter(toneCurveFilter);
        processor.setFilter(filterGroup);
        Bitmap newBitmap = processor.getBitmapWithFilterApplied(mainBitmap);
        GPUImageTwoInputFilter defaultFilter = null;
        try {
            defaultFilter = new GPUImageNormalBlendFilter().getClass().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        defaultFilter.setBitmap(newBitmap);
        GPUImage processor2 = new GPUImage(context);
        processor2.setFilter(defaultFilter);
        processor2.requestRender();
        return processor2.getBitmapWithFilterApplied(mainBitmap);
    }

    public String getName(int index) {
        return names.get(index);
    }
}
