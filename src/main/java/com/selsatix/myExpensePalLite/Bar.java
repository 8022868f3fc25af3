/*
 * Draws one horizontal bar onto a shared Canvas: a label above it, a rounded bar with a border and
 * drop shadow, a stack of translucent fills that grows more opaque toward the centre, and a value
 * label to its right. Callers set position, size, text and colours through setters and then call
 * draw(), which rebuilds every Paint from the current fields before painting. draw() also records
 * the block's height in _barBottom and its full-width hit area in _bgRect, which contains() tests.
 * Because draw() shifts _x and _y in place, callers reset both before each draw.
 */
package com.selsatix.myExpensePalLite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;

public class Bar {
	private Canvas _canvas;
	private Paint _barPaint,_barMask,_borderPaint,_textPaint,_topTextPaint;
    private float _x,_width,_height=0,_y=0,_canvasWidth=0;
    private int _shadowHeight=3,_shadowWidth=3,_shadowRadius=3,_barPadding=2;
    private float _adjHeight=0,_adjWidth=0,_adjX=0,_adjY=0;
    private String _centerText="",_endText="";
    private int _barColor=Color.GREEN,_borderWidth=4,_borderRadius=15;
    private float _barBottom=0;
    /**
     * _height is still 0 when this initializer runs, so _textSize starts at 0 until
     * set_topTextSize or draw sets it.
     */
    private float _textSize=(_height*.6f),_topTextSize=0;
    private int _backgroundColor=0;
    /**
     * Full-width band behind the bar, built in draw(); it is both the highlight area and the hit
     * area for contains(), and stays null until the first draw.
     */
    private RectF _bgRect=null;
    
    private int _borderColor=Color.BLACK;
    private int _textColor=Color.BLACK;
    private int _shadowColor=Color.BLACK;
    private Paint _backgroundPaint=null;

	public Bar(Canvas canvas, int x, int y) {
		set_canvas(canvas);
		set_x(x);
		set_y(y);
		set_height(20);
		set_width(100);
		
		createPaints();
	}
	
	public Bar(Canvas canvas, int x, int y,int height,int width) {
		set_canvas(canvas);
		set_x(x);
		set_y(y);
		set_height(height);
		set_width(width);
		
		createPaints();
	}
	
	public float get_topTextSize() {
		return _topTextSize;
	}

	/**
	 * Throws NullPointerException if called before draw(), since _bgRect is only assigned there.
	 */
	public boolean contains(float x,float y) {		
		return _bgRect.contains(x,y);
	}

	public void reDraw() {
		draw();
	}
	
	public void setTextSize(float textSize) {
		set_topTextSize(textSize);
	}
	
	/**
	 * The value label font is 90% of the top label font, truncated to a whole number, so 18 gives
	 * 16; the paints are rebuilt so the new sizes apply at once.
	 */
	public void set_topTextSize(float textSize) {
		_topTextSize = textSize;
		_textSize = (int) (_topTextSize * 0.90f);
		
		createPaints();
	}
	
	public float get_textSize() {
		return _textSize;
	}

	/**
	 * Colour and size setters take effect only when this runs, which draw() and getEndTextWidth()
	 * do first. setAlpha after setColor replaces the colour's own alpha, so the background paints
	 * at alpha 150 and the bar at 100 whatever colours were given.
	 */
	public void createPaints() {
		
		_backgroundPaint = new Paint();
		_backgroundPaint.setColor(_backgroundColor);
		_backgroundPaint.setStyle(Paint.Style.FILL);
		_backgroundPaint.setAntiAlias(true);
		_backgroundPaint.setAlpha(150);

		_barPaint = new Paint();
		_barPaint.setColor(_barColor);
		_barPaint.setStyle(Paint.Style.FILL);
		_barPaint.setAntiAlias(true);
		_barPaint.setAlpha(100);
		
		_barMask = new Paint();
		_barMask.setColor(Color.WHITE);
		_barMask.setStyle(Paint.Style.FILL);
		_barMask.setAntiAlias(true);

		_borderPaint = new Paint();
		_borderPaint.setColor(_borderColor);
		_borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		_borderPaint.setStrokeWidth(_borderWidth);
		_borderPaint.setAntiAlias(true);
		_borderPaint.setShadowLayer(_shadowRadius, _shadowWidth, _shadowHeight,_shadowColor);

		_textPaint = new Paint();
		_textPaint.setColor(_textColor);
		_textPaint.setStyle(Paint.Style.FILL);
		_textPaint.setAntiAlias(true);
		_textPaint.setFakeBoldText(true);
		_textPaint.setTextAlign(Align.LEFT);
		_textPaint.setTextSize(_textSize);
		
		_topTextPaint = new Paint();
		_topTextPaint.setColor(_textColor);
		_topTextPaint.setStyle(Paint.Style.FILL);
		_topTextPaint.setAntiAlias(true);
		_topTextPaint.setFakeBoldText(true);
		_topTextPaint.setTextAlign(Align.LEFT);
		_topTextPaint.setTextSize(_topTextSize);
	}

    /**
     * Measures the top label, overwrites both font sizes with pixel heights, and returns T -
     * borderWidth - 1 + padding; a 14 px label with border 4 and padding 2 gives 11.
     */
    public float getTopTextHeight() {
    	
    	Rect textBounds = new Rect();
    	_topTextPaint.getTextBounds(_centerText, 0, _centerText.length(), textBounds);
    	
    	_topTextSize = textBounds.height();
    	_textSize = textBounds.height() * 0.6f;

        float topHeight=(0 - (_topTextSize - _borderWidth-1.0f) - _barPadding)* -1.0f;
        return topHeight;
    }
    
	/**
	 * Paints back to front: background, top label, border, white mask, gel layers, final fill,
	 * value label. The sizes measured below are stored after createPaints() has already run, so
	 * they reach the paints only at the next rebuild.
	 */
	public void draw() {	
        createPaints();
        
        //point coordinates to beginning of border, not edge
        int halfBorder=_borderWidth/2;
        
    	Rect textBounds = new Rect();
    	_topTextPaint.getTextBounds(_centerText, 0, _centerText.length(), textBounds);
    	
    	_topTextSize = textBounds.height();
    	_textSize = _topTextSize * 0.6f;

        float textX=_x;
        float textY=_y;
        
        // Moves the bar below the label by the label height, its descent below the baseline, the
        // padding and half the border, e.g. 14 + 3 + 2 + 2 = 21 px.
        _y+=_topTextSize+ Math.round(textBounds.bottom)+_barPadding+halfBorder;
        _x+=halfBorder;
        // A bar height of 25 gives a corner radius of 8.
        _borderRadius=(int) (_height*.33f);
        
        // The mask and fills are inset by half the border on each side, so with border 4 a
        // 100-wide bar gets a 96-wide inner area starting 2 px in.
        _adjX=_x+halfBorder;
        _adjY=_y+halfBorder;
        
        _adjHeight=_height-_borderWidth;
        _adjWidth=_width-_borderWidth;
        
        RectF rec = new RectF(_x, _y, _x+_width,_y+_height);
        
        // Height of the whole block measured from the label top, including half the border and the
        // shadow drop; BarGraph adds it to stack the next bar.
        set_barBottom((rec.bottom+halfBorder+_shadowHeight)-textY);
        
        _bgRect = new RectF(0,textY, _canvasWidth,_barBottom+textY+halfBorder+_shadowHeight);

        if (_backgroundColor!=Color.TRANSPARENT) {
        	_canvas.drawRect(_bgRect, _backgroundPaint);
        }
        
    	_canvas.drawText(_centerText, textX, _topTextSize+textY, _topTextPaint);
    	
       	_canvas.drawRoundRect(rec,_borderRadius,_borderRadius, _borderPaint);

       	RectF recMask=new RectF(_adjX, _adjY, _adjX+_adjWidth, _adjY+_adjHeight);
       	_canvas.drawRoundRect(recMask,_borderRadius,_borderRadius, _barMask);
       	
       	// Fifteen layers, each inset offMod px further and 15 alpha units more opaque, build the
       	// gradient; 255/17 is 15 in integer maths, so the innermost layer reaches 225. An inner
       	// height of 21 gives offMod = round(0.7) = 1, while any inner height under 15 rounds it to
       	// 0 and every layer covers the same rectangle.
       	int reps=15;
       	int offMod=Math.round((_adjHeight/2.0f)/reps);
       
       	int alphaOffset=Math.round(255/(reps+2));   	
       	       	
       	RectF recGel=new RectF(_adjX, _adjY, _adjX+_adjWidth, _adjY+_adjHeight);
       	int alpha=alphaOffset;
       	_barPaint.setAlpha(alpha);
       	_canvas.drawRoundRect(recGel,_borderRadius,_borderRadius, _barPaint);
       	
       	for(int i=1;i<reps;i++) {
       		int offset=(offMod*i);
           	RectF recGel1=new RectF(_adjX+offset, _adjY+offset, _adjX+_adjWidth-offset, _adjY+_adjHeight-offset);
           	alpha=(i+1)*alphaOffset;           	
           	_barPaint.setAlpha(alpha);
           	_canvas.drawRoundRect(recGel1,_borderRadius,_borderRadius, _barPaint);
       	}
       	
       	_barPaint.setAlpha(150);
       	RectF rec2=new RectF(_adjX, _adjY, _adjX+_adjWidth, _adjY+_adjHeight);
       	_canvas.drawRoundRect(rec2,_borderRadius,_borderRadius, _barPaint);
   
       	Rect textBounds2 = new Rect();
       	_textPaint.getTextBounds(_centerText, 0, _centerText.length(), textBounds2);
    	
       	int height=textBounds2.height();
        
       	// The value label starts 20 px right of the bar (10 here plus 10 in drawText), matching
       	// the 20 added in getEndTextWidth, and is centred on the bar using the top label's height
       	// measured at the value font.
       	int x=(int)(rec.right+10);
       	int y=(int) (rec.centerY()+ height/2);
       	
        // Undoing the translate straight after keeps later drawing on the shared canvas from being
        // offset.
        _canvas.translate(x,y);
        _canvas.drawText(_endText, 10, 0, _textPaint);
        _canvas.translate(-x,-y);

	}
	
	
	/**
	 * Rebuilds the paints first so the width reflects the current text size.
	 */
	public int getEndTextWidth() {
       	createPaints();
   
       	Rect textBounds = new Rect();
       	_textPaint.getTextBounds(_endText, 0, _endText.length(), textBounds);
    	
       	int width=textBounds.width();
       	
       	return width+20;
	}
		
	public void set_height(int _height) {
		this._height = _height;
	}

	public float get_height() {
		return _height;
	}
	
	/**
	 * Fractional widths are truncated, so 99.9 becomes 99.
	 */
	public void set_width(float f) {
		this._width = (int) f;
	}

	public float get_width() {
		return _width;
	}
	
	public void set_x(int _x) {
		this._x = _x;
	}

	public float get_x() {
		return _x;
	}

	public void set_y(float y) {
		this._y = y;		
	}
	
	public float get_y() {
		return _y;
	}
	
	public void set_centerText(String _centerText) {
		this._centerText = _centerText;
	}

	public String get_centerText() {
		return _centerText;
	}
	
	public void set_endText(String _endText) {
		this._endText = _endText;
	}

	public String get_endText() {
		return _endText;
	}
	
	public void set_canvas(Canvas _canvas) {
		this._canvas = _canvas;
	}

	public Canvas get_canvas() {
		return _canvas;
	}

	public void set_borderColor(int _borderColor) {
		this._borderColor = _borderColor;
	}

	public int get_borderColor() {
		return _borderColor;
	}

	public void set_barColor(int _barColor) {
		this._barColor = _barColor;
	}

	public int get_barColor() {
		return _barColor;
	}
	
	public void set_shadowColor(int _shadowColor) {
		this._shadowColor = _shadowColor;
	}

	public int get_shadowColor() {
		return _shadowColor;
	}

	public void set_textColor(int _textColor) {
		this._textColor = _textColor;
	}

	public int get_textColor() {
		return _textColor;
	}

	public void set_barBottom(float _barBottom) {
		this._barBottom = _barBottom;
	}

	public float get_barBottom() {
		return _barBottom;
	}
	
	public int get_borderWidth() {
		return _borderWidth;
	}

	public void set_borderWidth(int _borderWidth) {
		this._borderWidth = _borderWidth;
	}

	public void set_backgroundColor(int _backgroundColor) {
		this._backgroundColor = _backgroundColor;
	}

	public int get_backgroundColor() {
		return _backgroundColor;
	}

	public void set_canvasWidth(float _canvasWidth) {
		this._canvasWidth = _canvasWidth;
	}

	public float get_canvasWidth() {
		return _canvasWidth;
	}

	
}
