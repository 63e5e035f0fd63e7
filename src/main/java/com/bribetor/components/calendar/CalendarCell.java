/*
 * Represents one day square of a month grid, keeping the day's year, month, day number and pixel
 * rectangle. The constructor sizes the text from the rectangle height and precomputes centering
 * offsets. Draw then only positions the number, with a rectangle-sized marker bitmap beneath it
 * when the day has a plan. hitTest and getBound let a parent map touch points to cells.
 */
package com.bribetor.components.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bribetor.ydjw.activity.R;

public class CalendarCell {
	  /*----------------------------------某一天颜色设定--------------------------------- */
		/**本月日期文字颜色 */
		public static final int MONTH_DAY_COLOR = Color.BLACK ;
		/**假日的颜色*/
		public static final int HOLIDAY_COLOR = Color.RED ;
		/**选中日期背景色*/
		public static final int SELECTED_DAY_BACKGROUND = Color.GREEN ;
		/**今天日期背景色*/
		public static final int TODAY_BACKGROUND = Color.BLUE ;
		/**其余月的日期文字颜色*/
		public static final int OTHER_DAY_COLOR = Color.GRAY ;
		/**周标题颜色*/
		public static final int WEEK_COLOR = Color.BLACK ;
	    /*----------------------------------某一天领域--------------------------------- */
	    /** 日历块的年 */
		protected int year;
		/** 日历块的月*/
		protected int month;
		/** 日历块的矩形区域*/
		protected Rect mBound = null ;
		/** 一个月的某一天每月从1日开始 */
		protected int mDayOfMonth = 1 ;
		/** 农历日期文字*/
		protected String lunarDay = "" ;
		/** 日期画笔*/
		protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG) ;
		/** 农历文字画笔*/
		protected Paint mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG) ;
		/** 该日期中间文字居中偏移量*/
		protected int dx;
		protected int dy;
		/** 该日期底部文字居中偏移量*/
		protected int dx2;
		protected int dy2;
		/** 日期文字大小*/
		private static float DAY_TEXT_SIZE ;
		/** 农历文字大小*/
		private static float LUNARDAY_TEXT_SIZE ;
		/** 日期文字间隔*/
		private static float TEXT_SPACE ;
		protected LunarCalendar lc = new LunarCalendar();
		/** 是否有日程标记 */
		protected boolean marked;
		/** 日程标记背景图*/
		protected Bitmap mBitmap;
	
	public CalendarCell(Context context, int year ,int month  ,int dayOfMon, Rect rect, boolean hasplan)
	{
		this.year = year;
		this.month = month;
		mDayOfMonth = dayOfMon ;
		mBound = rect ;
		marked = hasplan;

	    if(mBitmap == null)
	       {
	    	// Any decode or scale exception is swallowed; the marker is scaled to the cell so draw
	    	// can place it at the rectangle's top-left corner.
	    	try{
	    		mBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_marked);  
	    		mBitmap = Bitmap.createScaledBitmap(mBitmap,rect.width(),rect.height(),true);
	    	}catch(Exception e){}
	       }
	    
	    // Sizes follow the cell height: a 100-pixel cell gives a 45-pixel number, 17-pixel lunar
	    // text and 15-pixel spacing. These fields are static, so each new cell overwrites them for
	    // every instance.
	    DAY_TEXT_SIZE = mBound.height()*0.45f ;
	    LUNARDAY_TEXT_SIZE = mBound.height()*0.17f ;
	    TEXT_SPACE = mBound.height()*0.15f;
	    
		mPaint.setTextSize(DAY_TEXT_SIZE);
		mPaint.setColor(MONTH_DAY_COLOR);
		mPaint.setAntiAlias(true);
		mPaint.setFakeBoldText(true);
		
		mPaint2.setTextSize(LUNARDAY_TEXT_SIZE);
		mPaint2.setColor(MONTH_DAY_COLOR);
		mPaint.setAntiAlias(true);
		mPaint2.setFakeBoldText(false); 
		
		// Half the text width and half the ascent-plus-descent height: draw subtracts dx from the
		// center x and adds dy to the center y, so a 40-pixel-wide "12" gives dx 20. Subclasses
		// change only colors afterwards, which leaves these offsets valid.
		dx = (int) (mPaint.measureText(String.valueOf(mDayOfMonth)) / 2) ;
	    dy = (int)(-mPaint.ascent()+mPaint.descent())/2 ;
		dx2 = (int) (mPaint2.measureText(lunarDay) / 2) ;
	    dy2 = (int)(-mPaint2.ascent()+mPaint.descent())/2 ;
	
	}

	public CalendarCell(Context context, int year ,int month  ,int dayOfMon, Rect rect)
	{
		this(context, year, month, dayOfMon, rect, false);
	}

	protected void draw(Canvas canvas)
	{
		// The marker is painted first so the day number lands on top of it.
		if (marked) {
			canvas.drawBitmap(mBitmap, mBound.left, mBound.top, null);
		}		
		canvas.drawText(String.valueOf(mDayOfMonth), mBound.centerX() - dx, mBound.centerY() + dy, mPaint);
	}
	
	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	
	public int getDayOfMonth()
	{
		return mDayOfMonth ;
	}

	/**
	 * Checks whether the x, y coordinates in parent's coordinate system are
	 * included in the view or not
	 */
	public boolean hitTest(int x, int y)
	{
		// Rect.contains counts the left and top edges but not the right and bottom ones, so
		// adjacent cells sharing an edge never both match.
		return mBound.contains(x, y) ;
	}
	
	public Rect getBound()
	{
		// The stored rectangle itself is returned, so a caller that changes it moves where the
		// cell draws and hit-tests.
		return mBound ;
	}

	@Override
	public String toString()
	{
		return String.valueOf(mDayOfMonth) + "("
				+ mBound.toString() + ")";
	}
	
}
