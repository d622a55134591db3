/*
 * Keeps a layout resource id as a literal int that code passes where an R.layout value would go.
 */
package com.garrivia.imagepicker;

/**
 * Integer resource ids for layouts, used with LayoutInflater.inflate. Each number has to match the
 * id that res/values/public.xml pins for that layout in the packaged resource table.
 */
public final class LayoutIds {
    public static final int fragment_camera = 2130837555;
}
