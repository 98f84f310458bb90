/*
 * Frame template parsed from JSON: its size, scale limits, ordered layers and the index of the
 * photo layer. parseLayers builds a layer per known layerType, gives each the frame size and a
 * square crop, and records where the photo layer sits. The nine-piece checks and getPhotoRect
 * depend on that index and on the layer order. copy rebuilds the layers by concrete type.
 */
package unnamed;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Frame extends Element
{
	public int frameWidth;
	public int frameHeight;
	public float defaultScale;
	public float maximumScale;
	public float minimumScale;
	public boolean changeableBackground;
	public List<BaseLayer> layers;
	public int photoLayerIndex;
	public int backgroundColor;
	public int padding;
	
	public Frame()
	{
		layers = new ArrayList<BaseLayer>();
	}
	
	/**
	 * Parses into this same object and returns it, so fromJson and parseLayers give the same
	 * result.
	 */
	@Override
	public final JsonConvertible fromJson(JSONObject json) throws JSONException
	{
		return parseLayers(json);
	}
	
	/**
	 * backgroundColor, photoLayerIndex and padding are copied as well. Each layer is copied
	 * through its own type's copy.
	 */
	protected final Frame copy()
	{
		Frame result = new Frame();
		
		result.frameWidth = frameWidth;
		result.frameHeight = frameHeight;
	    result.defaultScale = defaultScale;
	    result.maximumScale = maximumScale;
	    result.minimumScale = minimumScale;
	    result.changeableBackground = changeableBackground;
	
	    // With null layers the copy keeps the empty list its constructor made.
	    if(layers != null)
		{
	        result.layers = new ArrayList<BaseLayer>();
	        for(BaseLayer layer : layers)
			{
	            if(layer instanceof ObjectGroup)
				{
	                result.layers.add(((ObjectGroup)layer).copy());
	            }
				else if(layer instanceof ConstrainedBounds)
				{
	                result.layers.add(((ConstrainedBounds)layer).copy());
	            }
				else
				{
	                // Any layer that is neither ObjectGroup nor ConstrainedBounds is cast to
	                // TilingBounds, so another layer type throws ClassCastException here.
	                result.layers.add(((TilingBounds)layer).copy());
	            }
	        }
	    }
	
	    result.photoLayerIndex = photoLayerIndex;
	    result.backgroundColor = backgroundColor;
	    result.padding = padding;
		
		return result;
	}
	
	@Override
	protected final Object clone() throws CloneNotSupportedException
	{
		return copy();
	}
	
	/**
	 * Null only for a null list. With a list that holds no photo layer, photoLayerIndex keeps its
	 * old value, 0 for a new Frame, and get(0) on an empty list throws.
	 */
	public final BaseLayer getPhotoLayer()
	{
		return (layers == null ? null : getLayer(photoLayerIndex));
	}
	
	public final BaseLayer getLayer(int index)
	{
		return layers.get(index);
	}
	
	public final int getLayerCount()
	{
		return layers.size();
	}
	
	/**
	 * Reads the size and scale fields, then rebuilds the layer list from config.layers. getInt and
	 * getDouble throw JSONException when a key is missing, leaving the fields read before it
	 * already set.
	 */
	public final Frame parseLayers(JSONObject json) throws JSONException
	{
		frameHeight = json.getInt("frameHeight");
        frameWidth = json.getInt("frameWidth");
        defaultScale = (float)json.getDouble("defaultFrameScale");
        maximumScale = (float)json.getDouble("maximumFrameScale");
        minimumScale = (float)json.getDouble("minimumFrameScale");
        // optBoolean gives false when this key, spelled as it stands, is absent.
        changeableBackground = json.optBoolean("changableBackground");

        final JSONObject config = json.getJSONObject("config");

        if(config != null)
		{
            final JSONArray layerArray = config.getJSONArray("layers");
            // A fresh list replaces the old one, so parsing again drops earlier layers.
            layers = new ArrayList<BaseLayer>();
            
			for(int i = 0; i < layerArray.length(); ++i)
			{
                final JSONObject obj = layerArray.getJSONObject(i);

                BaseLayer layer = null;
				
				final String type = obj.getString("layerType");
				
				if("9pieces".equals(type))
				{
					layer = new TilingBounds();
					layer.fromJson(obj);
				}
				else if("objects".equals(type))
				{
					layer = new ObjectGroup();
					layer.fromJson(obj);
				}
				else if("photo".equals(type))
				{
					// layers.size() is the list index this layer gets. With several photo
					// layers, the last one wins.
					photoLayerIndex = layers.size();
					layer = new ConstrainedBounds();
					layer.fromJson(obj);
				}
				
				// Layers of an unknown layerType are skipped and take no index, so photoLayerIndex
				// counts only kept layers.
				if(layer == null)
				{
					continue;
				}
				
                // Every layer gets the whole frame size as its original size and starts with a
                // square crop; applyTransform can change the aspect later.
                layer.frameImage.setOriginalSize(new SizeF((float)frameWidth, (float)frameHeight));
                layer.applyTransform(AspectRatio.SQUARE);
				
                layers.add(layer);
            }
        }
		
        return this;
	}
	
	public final void applyTransform(AspectRatio aspect)
	{
		for(BaseLayer layer : layers)
		{
			layer.applyTransform(aspect);
		}
	}
	
	/**
	 * The same value goes into backgroundColor, each layer's zIndex and each frameImage's
	 * frameIndex.
	 */
	public final void setBackgroundColor(int value)
	{
		backgroundColor = value;
		if(layers != null)
		{
			for(BaseLayer layer : layers)
			{
				layer.zIndex = value;
				if(layer.frameImage != null)
				{
					layer.frameImage.frameIndex = value;
				}
			}
		}
	}
	
	/**
	 * Example: layers [9pieces, photo, 9pieces] give photoLayerIndex 1 = size 3 - 2, and layer 2
	 * is TilingBounds, so true. When the first half fails, the get is never reached, so an empty
	 * list just gives false.
	 */
	public final boolean hasTrailingNinePiece()
	{
		return (photoLayerIndex == layers.size() - 2 && (layers.get(photoLayerIndex + 1) instanceof TilingBounds));
	}
	
	/**
	 * True only when the photo layer is second and a TilingBounds layer comes first.
	 */
	public final boolean hasLeadingNinePiece()
	{
		return (photoLayerIndex == 1 && (layers.get(0) instanceof TilingBounds));
	}
	
	/**
	 * Example: a layer at x 10, y 20, width 5, height 6 in a 100 by 200 frame gives left 10, top
	 * 20, right 105, bottom 206. The cast throws when the photo layer is not a ConstrainedBounds.
	 */
	public final RectF getPhotoRect()
	{
		ConstrainedBounds layer = (ConstrainedBounds)getPhotoLayer();
		
		float left = layer.x;
		float top = layer.y;
		float right = frameWidth + layer.width;
		float bottom = frameHeight + layer.height;
		
		return new RectF(left, top, right, bottom);
	}
}
