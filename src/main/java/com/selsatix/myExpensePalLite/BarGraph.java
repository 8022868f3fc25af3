/*
 * Lays out a titled horizontal bar chart from two parallel lists, values and bars, where index i
 * of one matches index i of the other. AddBar appends a value, widens the stored minimum and
 * maximum and creates a Bar sized against them; Draw paints the title, configures every bar,
 * measures the widest value label and then stacks the bars downward, recording the total height.
 * Selection, by index or by touch point, only changes a bar's background colour, which shows at
 * the next Draw. Draw paints nothing until set_canvas and set_maxWidth have given a canvas and a
 * non-zero width.
 */
package com.selsatix.myExpensePalLite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class BarGraph {
	
	/**
	 * AddBar and clearBars keep this list and bars the same length.
	 */
	private ArrayList<Values> values=new ArrayList<Values>();
	private ArrayList<Bar> bars=new ArrayList<Bar>();
	private int _barHeight=25, _barPadding=5; 
    private Canvas _canvas=null;
    /**
     * _maxWidth is the canvas width less both margins; _maxTextWidth is the space kept right of
     * the bars for the value labels.
     */
    private float _canvasWidth=0,_canvasHeight=0,_maxWidth=0, _maxTextWidth =0, _marginLeft=10,_marginRight=10, _marginTop=10;
    /**
     * Index of the largest value; its end text is the one measured as the widest label.
     */
    private int _longestBar=0;
    private int _textSize=18;
    private float _graphHeight=0;
    
    private String _title="Bar Graph";
    private String _subTitle="";
    private int _titleSize=20;
    private Paint _titlePaint=null;
    
    private int backgroundColor=Color.WHITE;
    private int borderColor=Color.BLACK;
    private int fontColor=Color.BLACK;
    private int shadowColor=Color.BLACK;
    
    /**
     * Bars take these colours in turn, wrapping after the fifth.
     */
    private int[] fillColors={Color.BLUE,Color.GREEN,Color.MAGENTA,Color.RED,Color.YELLOW};
    
    private float _minValue=0,_maxValue=0;
    
    private Bar _activeBar=null;
    private int _selectedIndex=-1;
    
	public BarGraph() {
	}
    
	public BarGraph(Canvas canvas, int maxWidth) {
		set_canvas(canvas);
		set_maxWidth(maxWidth);
	}
	
    /**
     * Inner non-static class, so each instance needs a BarGraph and is created as graph.new
     * Values(...).
     */
    public class Values {
    	private int id;
    	private String _topText;
    	private String _valueText;
    	private float _value=0;
    	
    	public Values(int id,String topText,String valueText,float value) {
    		setId(id);
    		set_topText(topText);
    		set_valueText(valueText);
    		set_value(value);
    	}

		public void set_topText(String _topText) {
			this._topText = _topText;
		}

		public String get_topText() {
			return _topText;
		}

		public void set_valueText(String _valueText) {
			this._valueText = _valueText;
		}

		public String get_valueText() {
			return _valueText;
		}
		
		public void set_value(float _value) {
			this._value = _value;
		}

		public float get_value() {
			return _value;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
    }
    
    public int length() {
    	return bars.size();
    }
    
    /**
     * Here and in getBar, a negative index returns null and an index at or past the end throws
     * IndexOutOfBoundsException.
     */
    public Values getBarValues(int index) {
    	if(index>=0) {
    		return values.get(index);
    	}else {
    		return null;
    	}
    }
    
    public Bar getBar(int index) {
    	if(index>=0) {
    		return bars.get(index);
    	}else {
    		return null;
    	}
    }
    
    /**
     * -1 clears the selection, an index at or past the end leaves it unchanged, and any other
     * index clears the old highlight before setting the new one. Indices below -1 pass the size
     * check and throw in bars.get.
     */
    public void selectedIndex(int index) {
    	if(index==-1) {    		
        	if(_activeBar!=null){
    			_activeBar.set_backgroundColor(Color.TRANSPARENT);
    			_activeBar=null;
    			_selectedIndex=-1;
    		}
    	}else {   
    		if(index<bars.size()) {
    			if(_activeBar!=null){
        			_activeBar.set_backgroundColor(Color.TRANSPARENT);
        			_activeBar=null;
        			_selectedIndex=-1;
        		}
        		
        		_activeBar=bars.get(index);
        		_selectedIndex=index;
        		_activeBar.set_backgroundColor(Color.LTGRAY);
    		}	
    	}
    	
    }
    
    /**
     * The first bar in list order whose drawn row holds the point wins; a miss keeps the current
     * selection. Every bar must already have been drawn, since contains() reads the rectangle
     * draw() builds.
     */
    public void selectBar(float x,float y) {
    	 
    	int length=bars.size();
    	
    	for(int iCount=0;iCount<length;iCount++) {
    		Bar bar=bars.get(iCount);

    		if(bar.contains(x,y)){
    			if(_activeBar!=null){
    				_activeBar.set_backgroundColor(Color.TRANSPARENT);
    			}
    			_activeBar=bar;
    			_selectedIndex=iCount;
    			bar.set_backgroundColor(Color.LTGRAY);
    			
    			break;
    		}
    	}
    }
    
    public void clearBars() {
    	values.clear();
    	bars.clear();
    	_minValue=0;
    	_maxValue=0;
    	_longestBar=0;
    }
    
    /**
     * Rescans all values on each call. _longestBar moves only on a strictly larger value, so ties
     * keep the earlier index, and if no value exceeds 0 it stays 0.
     */
    public void getMaxMinValues() {
    	int length=values.size();
    	
    	for(int iCount=0;iCount<length;iCount++) {
    		Values val=values.get(iCount);
    		
    		float value=val.get_value();
    		
    		// Min and max start at 0 and are reset only by clearBars(), so they widen as bars are
    		// added. A graph of positive values therefore always has a minimum of 0.
    		if(value<_minValue){
    			_minValue=value;
            }
    		
    		if(value>_maxValue) {
    			 _longestBar=iCount;
    			_maxValue=value;
    		}
    	}
    }

    /**
     * Returns value as a fraction of max minus min: with min 0 and max 200, a value of 50 gives
     * 0.25. When the range is 0 or below, as with no values or all zeros, every bar gets 0 width.
     */
    public float getPercentWidth(float value) {
    	float range=_maxValue-_minValue;
    	
    	float percent;
    	
    	if(range<=0) {
    		percent=0;
    	}else {
    		percent=value/range;
    	}
    	
    	return percent;
    }
    
    public void AddBar(Values val) {
    	values.add(val);
    	getMaxMinValues();
    	
    	// This first width is non-zero only if set_maxWidth has already run; Draw recomputes every
    	// width anyway.
    	Bar bar=new Bar(_canvas,(int) _marginLeft,0,_barHeight,(int) (getPercentWidth(val.get_value())*_maxWidth));
    	bars.add(bar);

    }
    
    /**
     * bars.get throws on an empty list; Draw only reaches this when there are values.
     */
    public float getMaxTextWidth() {
    	Bar bar=bars.get(_longestBar);
    	
    	float value=bar.getEndTextWidth();
    	_maxTextWidth =value;
    	
    	return _maxTextWidth;
    }
    
	
	public void Draw() {
		if(_canvas!=null && _maxWidth!=0) {

			int length=values.size();
			if(length!=0) {
				_titlePaint=new Paint();
				_titlePaint.setColor(fontColor); 
				_titlePaint.setTextSize(_titleSize);
				_titlePaint.setAntiAlias(true);
				_titlePaint.setFakeBoldText(true);

		    	Rect textBounds = new Rect();
				_titlePaint.getTextBounds(_title, 0, _title .length(), textBounds);
				
				// y is the title's baseline, one title height below the top margin; halving the
				// canvas width less the text's right edge centres it.
				long y=(long) (_marginTop+(textBounds.height()));
				_canvas.drawText(_title,(_canvasWidth-textBounds.right)/2.0f, y,_titlePaint);

				// The subtitle is drawn 4 sizes smaller and 2 px below the title.
				if(!"".equals(_subTitle)) {
					y+=2;
					_titlePaint.setTextSize(_titleSize-4);
					_titlePaint.getTextBounds(_subTitle, 0, _subTitle .length(), textBounds);
					y+=textBounds.height();
					_canvas.drawText(_subTitle,(_canvasWidth-textBounds.right)/2.0f, y,_titlePaint);
				}
				
				y+=2;

		    	int currentFillIndex=0;
				float value;
				
				// First pass: every bar gets its settings, text and colour before getMaxTextWidth
				// measures the longest bar's value label at the current size; the widths set here
				// are replaced in the second pass.
				for(int iCount=0;iCount<length;iCount++) {
					Values val=values.get(iCount);
					
					value=val.get_value();
							
					Bar bar=bars.get(iCount);
					bar.set_canvas(_canvas);
					bar.set_x((int) _marginLeft);
					bar.set_y(0);
					bar.set_height(_barHeight);
					bar.set_width(getPercentWidth(value)*_maxWidth);
					// Resets the bar's font sizes each time, since Bar.draw overwrites them with
					// measured text heights.
					bar.setTextSize(_textSize);
					bar.set_centerText(val.get_topText());
					bar.set_endText(val.get_valueText());
					
				 	bar.set_barColor(fillColors[currentFillIndex]);
				 	bar.set_borderColor(borderColor);
				 	bar.set_shadowColor(shadowColor);
				 	bar.set_textColor(fontColor);
				 	
				 	currentFillIndex++;
				 	
				 	if(currentFillIndex>=fillColors.length) {
				 		currentFillIndex=0;
				 	}
				}
				
				getMaxTextWidth();
				
				length=bars.size();
			
				// _marginTop is added to y, which already includes it: a margin of 10 and y of 34
				// start the first row at 44.
				float yPos=_marginTop+y;
				
				for(int iCount=0;iCount<length;iCount++) {
					
					Bar bar=bars.get(iCount);
					Values val=values.get(iCount);
					
					if(iCount>0) {
						yPos+=_barPadding;					
					}
					
					bar.set_y(yPos);
					// Widths shrink so the longest bar and its label fit: with _maxWidth 460 and a
					// 60 px label, a bar at 0.5 is 200 px wide.
					bar.set_width(getPercentWidth(val.get_value())*(_maxWidth-_maxTextWidth));
					bar.set_canvasWidth(_canvasWidth);
					bar.draw();				
					
					// Each row advances by its bar's rounded block height, with _barPadding added
					// between rows.
					yPos+=Math.round(bar.get_barBottom());
				}
				// The stored height is the bottom of the last row plus padding, plus the 1 that
				// set_graphHeight adds.
				set_graphHeight(_barPadding+yPos);
			}
		}
	}

	public float get_maxWidth() {
		return _maxWidth;
	}

	/**
	 * Keeps the full width as the canvas width and subtracts the current margins, so 480 with
	 * default margins gives 460; margins changed later do not alter _maxWidth until this runs
	 * again.
	 */
	public void set_maxWidth(float maxWidth) {
		this._canvasWidth = maxWidth;
		_maxWidth=maxWidth-_marginLeft-_marginRight;
	}
	
	public void set_canvasHeight(float height) {
		this._canvasHeight = height;
	}

	public void set_barHeight(int _barHeight) {
		this._barHeight = _barHeight;
	}

	public float get_barHeight() {
		return _barHeight;
	}

	public void set_canvas(Canvas _canvas) {
		this._canvas = _canvas;
	}

	public Canvas get_canvas() {
		return _canvas;
	}

	public void set_barPadding(int _barPadding) {
		this._barPadding = _barPadding;
	}

	public float get_barPadding() {
		return _barPadding;
	}

	public void set_marginLeft(float _marginLeft) {
		this._marginLeft = _marginLeft;
	}

	public float get_marginLeft() {
		return _marginLeft;
	}

	public void set_marginRight(float _marginRight) {
		this._marginRight = _marginRight;
	}

	public float get_marginRight() {
		return _marginRight;
	}

	public void set_marginTop(float _marginTop) {
		this._marginTop = _marginTop;
	}

	public float get_marginTop() {
		return _marginTop;
	}

	public void set_textSize(int _textSize) {
		this._textSize = _textSize;
	}

	public int get_textSize() {
		return _textSize;
	}

	public void set_graphHeight(float _graphHeight) {
		this._graphHeight = 1.0f+_graphHeight;
	}

	public float get_graphHeight() {
		return _graphHeight;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public int getFontColor() {
		return fontColor;
	}

	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}

	public int getShadowColor() {
		return shadowColor;
	}

	public void set_activeBar(Bar _activeBar) {
		this._activeBar = _activeBar;
	}

	public Bar get_activeBar() {
		return _activeBar;
	}

	public int get_selectedIndex() {
		return _selectedIndex;
	}
	
	public void set_selectedIndex(int index) {
		this._selectedIndex =index;
	}
	
	public void setTitle(String title) {
		this._title=title;
	}
	
	public String getTitle() {
		return _title;
	}

	public void setSubTitle(String subTitle) {
		this._subTitle=subTitle;
	}
	
	public String getSubTitle() {
		return _subTitle;
	}

}
