/*
 * Shows a map centred on a location passed as "latitude,longitude" text in the "geotag" extra,
 * with a marker bitmap drawn at that point. onCreate parses the two numbers into the integer
 * microdegree form that GeoPoint takes, centres and zooms the map, and replaces all overlays with
 * a single MapOverlay. That overlay reads the shared field p each time it draws.
 */
package org.apache.android.xmpp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class SolriviaMap extends MapActivity {

	MapView mapView;
	MapController mc;
	GeoPoint p;
	private String latLon;

	class MapOverlay extends Overlay
	{
	    @Override
	    public boolean draw(Canvas canvas, MapView mapView,
	    boolean shadow, long when)
	    {
	        super.draw(canvas, mapView, shadow);                   

	        //---translate the GeoPoint to screen pixels---
	        Point screenPts = new Point();
	        // Converts the stored point into screen coordinates for the current pan and zoom.
	        mapView.getProjection().toPixels(p, screenPts);

	        //---add the marker---
	        Bitmap bmp = BitmapFactory.decodeResource(
	            getResources(), R.drawable.google_maps_marker);            
	        // The bitmap's top-left corner is placed 50 pixels above the point, so the marker sits
	        // above the location. It is decoded again on every draw call.
	        canvas.drawBitmap(bmp, screenPts.x, screenPts.y-50, null);         
	        return true;
	    }
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	latLon = extras.getString("geotag");
        }

        
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(true);                
		mc = mapView.getController();
		String coordinates[] = latLon.split(",");
		double lat = Double.parseDouble(coordinates[0]);
		double lng = Double.parseDouble(coordinates[1]);
		// Multiplies by one million and truncates toward zero. For example, "48.8584,2.2945"
		// becomes 48858400 and 2294500.
		p = new GeoPoint(
		        (int) (lat * 1E6), 
		        (int) (lng * 1E6));

		mc.setCenter(p);
		mc.setZoom(18);  
		
        //---Add a location marker---
        MapOverlay mapOverlay = new MapOverlay();
        List<Overlay> listOfOverlays = mapView.getOverlays();
        // Clearing first means only this one marker overlay is drawn.
        listOfOverlays.clear();
        listOfOverlays.add(mapOverlay);        

        mapView.invalidate();           

	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is shown, which is what MapActivity requires this method to report.
		return false;
	}
}
