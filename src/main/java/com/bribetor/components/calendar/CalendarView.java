package com.bribetor.components.calendar;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.View;

import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.calendar.CalendarHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Month board of 7 columns and 7 rows: one row of week titles above 6 rows of day cells, with
 * today and the touched cell tinted.
 */
public class CalendarView extends View {
	/** 月份状态: **/
	public static final int PREVIOUS_MOUNT = -1 ;
	public static final int NEXT_MOUNT = 1 ;
	public static final int CURRENT_MOUNT = 0 ;
	
    public static final int DEFAULT_BOARD_SIZE = 100 ;
	
	/** 周标题 **/
	private static final String[] weekTitle = new String[] 
			{
				"日",
				"一",
				"二",
				"三",
				"四",
				"五",
				"六"
			};
	/** 当前月份  **/
	private MonthDisplayHelper mHelper ;
	/** 当前日期 **/
	private Calendar mRightNow = null ;
	/** 今天的画笔颜色 **/
	private Paint mBackgroundToday ;
	/** 选中那天日期的画笔颜色 **/
	private Paint mBackgroundColorTouched ;
	/** 周一到周日的标题画笔 **/
	private Paint mWeekTitle ;
	/** 日历块之间的线的画笔 **/
	private Paint mLinePaint ;
	/** 日历块宽高 **/
	private int mCellWidth, mCellHeight;
	/** 今天的日历块 **/
	private CalendarCell mToday = null ;
	/** 触碰的日期**/
	private CalendarCell mTouchedCell = null ;
	/** 日历块 **/
	private CalendarCell[][] mCells = new CalendarCell[6][7] ;
	/** 月份状态持有器 **/
	private Map<String,String> monthMaps = new HashMap<String,String>(); // 每个月的日历状态持有器
    
	/** 上下月份改变事件*/
	private OnMonthChangeListener monthChangeListener ;
	 /** 周日历**/
    protected  Bitmap mBitmapWeek ;
    
    private boolean dosync = false; // 是否执行了同步
    
    private Context context ;
    /** 等待加载框 */
    private ProgressDialog progressDialog ;

	public CalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
        initCalendarView();
	}

	public CalendarView(Context context)
	{
		this(context, null);
		this.context = context;
	}
	
	/**
	 *日历面板的初始化
	 */
	private void initCalendarView()
	{
		mRightNow = Calendar.getInstance();
		mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR),
				mRightNow.get(Calendar.MONTH),
				Calendar.SUNDAY);
		mBackgroundToday = new Paint();
		mBackgroundColorTouched = new Paint();
		mWeekTitle = new Paint(Paint.ANTI_ALIAS_FLAG
			|Paint.SUBPIXEL_TEXT_FLAG);
		mLinePaint = new Paint();		
		/** 加上颜色*/
		mBackgroundToday.setColor(context.getResources().getColor(R.color.calendar_touched_cell));
		mBackgroundToday.setAlpha(100);
		mBackgroundColorTouched.setColor(context.getResources().getColor(R.color.orange));
		mBackgroundColorTouched.setAlpha(100);
		/** 周标题加上颜色*/
		mWeekTitle.setColor(CalendarCell.MONTH_DAY_COLOR);
		mWeekTitle.setFakeBoldText(true);
		
		mLinePaint.setColor(Color.GRAY);
		mLinePaint.setStrokeWidth(0.5f);
		//请求该日历的本月安排信息
	  	initScheduleData();

	}
	

	/**
	 * 日期数组初始化
	 */
	private void initCells()
	{
		// Month values here are 1-based; a leading day from the previous month and a trailing day
		// from the next month reuse the shown year, and the month may fall to 0 or rise to 13 at
		// year ends.
		class _calendar
		{ 
			public int year;
			public int month;
			public int day;
			public int whichMonth;/* 0本月, -1上月, 1下月*/
			public _calendar(int year,int month,int day,int whichMonth)
			{ 
				this.year = year;
				this.month = month;
				this.day = day;
				this.whichMonth = whichMonth;
			} 
			public _calendar(int year,int month,int day)
			{ 
				this(year,month,day,-1);
			} 
		}
		_calendar[][] tmp = new _calendar[6][7] ;

		//Iterate through every day shown on the board and record its date.
		for (int i = 0; i < tmp.length; ++i)
		{
			// Leading and trailing days from the neighbouring months are included in each row.
			int[] week = mHelper.getDigitsForRow(i) ;
			for (int j = 0; j < week.length; ++j)
			{
				if (mHelper.isWithinCurrentMonth(i, j))
				{
					tmp[i][j] = new _calendar(mHelper.getYear(),mHelper.getMonth()+1, week[j],0) ;
				}else{
					// First row use previous month days, others use next month days
					if (0 == i) {
						tmp[i][j] = new _calendar(mHelper.getYear(),mHelper.getMonth(), week[j]) ;
					}else {
						tmp[i][j] = new _calendar(mHelper.getYear(),mHelper.getMonth()+2, week[j],1) ;
					}
				}
			}
		}
		// The boundary of the day cell
		Rect bound = null ;
		// Day of month of today, 0 if today is not in the shown month
		int thisDay = 0 ;
		mToday = null ;
		CalendarCell touched = null ;
		Calendar today = Calendar.getInstance() ;
		if (mHelper.getYear() == today.get(Calendar.YEAR) && mHelper.getMonth() == today.get(Calendar.MONTH))
		{
			thisDay = today.get(Calendar.DAY_OF_MONTH) ;
		}
		//Set up the boundary for first row day cell, below the week titles
		bound = new Rect(getPaddingLeft(), mCellHeight+getPaddingTop(), mCellWidth+getPaddingLeft(), mCellHeight*2+getPaddingTop());
		//Add row of date cells to the calendar view.		
		for (int week = 0; week < mCells.length; ++week)
		//Add the date cells to a row with specified height.
		{
			for (int day = 0; day < mCells[week].length; ++day)
			//Add the date cells to a row with specified width.
			{
				
				// Schedule lookup keys are "year-month" with a 1-based month, matching the keys
				// built in initScheduleData.
				boolean hasSchedule = (CalendarHelper.schedules.get(tmp[week][day].year+"-"+tmp[week][day].month) != null)?
					CalendarHelper.schedules.get(tmp[week][day].year+"-"+tmp[week][day].month).contains(tmp[week][day].day):false;
				
				if (tmp[week][day].whichMonth == CURRENT_MOUNT) {
					//A red day cell is a Suturday or Sunday
					if (day == 0 || day == 6)//日 , 六
					{
						mCells[week][day] = new RedCell(tmp[week][day].year, tmp[week][day].month,tmp[week][day].day, new Rect(bound), hasSchedule);
					}
					//A regular day cell
					else
					{
						mCells[week][day] = new CalendarCell(context, tmp[week][day].year, tmp[week][day].month,tmp[week][day].day, new Rect(bound), hasSchedule);
					}
				}
				else
				{
					//A gray day cell
					mCells[week][day] = new GrayCell(tmp[week][day].year, tmp[week][day].month, tmp[week][day].day, new Rect(bound)) ;
				}
					bound.offset(mCellWidth, 0);//左右间距
				//Set up mToday if today is in the current month
				if (tmp[week][day].day == thisDay && tmp[week][day].whichMonth == CURRENT_MOUNT) {
					mToday = mCells[week][day] ;
				}
				//Set up mTouchedCell
				if (mTouchedCell != null && tmp[week][day].day == mTouchedCell.getDayOfMonth() 
						&& tmp[week][day].whichMonth == CURRENT_MOUNT) {
					touched = mCells[week][day] ;
				}
			}
			//Move the boundary to the next row
			bound.offset(0, mCellHeight);//上下间距
			// 左右到齐
			bound.left = getPaddingLeft() ;
			bound.right = getPaddingLeft() + mCellWidth ;
		}
		mTouchedCell = touched ;
	}
	
	/**
	 * 切换到下一个月
	 */
	public void nextMonth()
	{
		mHelper.nextMonth();
		initScheduleData();
	}
	
	/**
	 * 切换到上一个月
	 */
	public void previousMonth()
	{
		mHelper.previousMonth() ;
		initScheduleData();
	}
	/**
	 * 跳到指定的年月日
	 *
	 * @param year
	 * @param month
	 * @param day
	 */
	public void toSameDay(int year,int month,int day)
	{
		// The deprecated Date constructor counts years from 1900 and months from 0.
		mRightNow.setTime(new Date(year,month,day));
		mHelper = new MonthDisplayHelper(year,
				month,
				Calendar.SUNDAY);
		 initScheduleData();
	}
	
	/**
	 * 跳到今天
	 */
	public void toToday(){
		Calendar nowDate =  Calendar.getInstance();
		mHelper = new MonthDisplayHelper(nowDate.get(Calendar.YEAR),
				nowDate.get(Calendar.MONTH),
				Calendar.SUNDAY);
		 initScheduleData();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Outside EXACTLY mode each side defaults to 100 px, clamped to the AT_MOST limit; a free
		// side then copies the other so the board stays square.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int width;
		int height;
		
		//Measure Width
		if (widthMode == MeasureSpec.EXACTLY) {
			//Must be this dimension
			width = widthSize;
		}
		else {
			width = DEFAULT_BOARD_SIZE ;
			if (widthMode == MeasureSpec.AT_MOST && width > widthSize)
			{
				width = widthSize ;
			}
		}
		//Measure Height
		if (heightMode == MeasureSpec.EXACTLY)
		{
			//Must be this size
			height = heightSize;
		}else{
			//Be whatever you want
			height = DEFAULT_BOARD_SIZE ;
			// Respect AT_MOST value if that was what is called for by measureSpec
			if (heightMode == MeasureSpec.AT_MOST && height > heightSize) {
				height = heightSize;
			}
		}
		//The calendar view is a square
		if (widthMode != MeasureSpec.EXACTLY) {
			width = height ;
		}
		if (heightMode != MeasureSpec.EXACTLY) {
			height = width ;
		}
		if (widthMode == MeasureSpec.AT_MOST && width > widthSize) {
			width = widthSize ;
		}
		if (heightMode == MeasureSpec.AT_MOST && height > heightSize) {
			height = heightSize ;
		}
	
		// 7 columns, 1 title row + 6 week rows
		mCellWidth = (width - getPaddingLeft() - getPaddingRight()) / 7 ;
		mCellHeight = (height - getPaddingTop() - getPaddingBottom()) / 7 ;
		// The measured width and measured height
		setMeasuredDimension(width, height) ;
		// The week title text is 40 percent of the cell height.
		mWeekTitle.setTextSize(mCellHeight*0.4f);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Rect tempBound = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingLeft()+mCellWidth, getPaddingTop() + mCellHeight);
	    // The week title background is scaled once, from the first measured cell size; a later
	    // size change keeps the old bitmap.
	    if(mBitmapWeek == null)
	    {
		   mBitmapWeek = BitmapFactory.decodeResource(context.getResources(),R.drawable.bg_calendar_week);  
		   mBitmapWeek = Bitmap.createScaledBitmap(mBitmapWeek, mCellWidth*7, getPaddingTop()+mCellHeight, true);
	    }
	    canvas.drawBitmap(mBitmapWeek, 0, 0, mBackgroundToday);
		//Draw the week titles
		for (String weekday : weekTitle)
		{
			//Offsets that center the title in its cell
			int dx = (int) (mWeekTitle.measureText(weekday) / 2);
			int dy = (int)(-mWeekTitle.ascent()+mWeekTitle.descent())/2 ;
			canvas.drawText(weekday, tempBound.centerX()-dx, tempBound.centerY()+dy, mWeekTitle) ;
			tempBound.offset(mCellWidth, 0);
		}
		//Draw the day cells
		for (CalendarCell[] week : mCells)
		{
			for (CalendarCell day : week)
			{
				if (day != null) {
					day.draw(canvas);
				}
			}
		}
		//Draw the color to indicate today
		if (mToday != null) {
			Rect bound = mToday.getBound();			
			canvas.drawRect(bound.left, bound.top, bound.right, bound.bottom, mBackgroundToday);
		}
		if (mTouchedCell != null) {
			Rect bound = mTouchedCell.getBound();			
			canvas.drawRect(bound.left, bound.top, bound.right, bound.bottom, mBackgroundColorTouched);
		}
		
		//Draw vertical lines
	for (int col = 0; col <= 7; ++col)
		{
			float colx = col * mCellWidth + getPaddingLeft();
			canvas.drawLine(colx - 0.5f, getPaddingTop(), colx - 0.5f, mCellHeight * 7 + getPaddingTop(), mLinePaint);
			canvas.drawLine(colx + 0.5f, getPaddingTop(), colx + 0.5f, mCellHeight * 7 + getPaddingTop(), mLinePaint);
		}
		//Draw horizontal lines
		for (int row = 0; row <= 7; ++row)
		{
			float rowy = row * mCellHeight + getPaddingTop();
			canvas.drawLine(getPaddingLeft(), rowy - 0.5f, mCellWidth * 7 + getPaddingLeft(), rowy - 0.5f, mLinePaint);
			canvas.drawLine(getPaddingLeft(), rowy + 0.5f, mCellWidth * 7 + getPaddingLeft(), rowy + 0.5f, mLinePaint);
		}
	}
	
	/**
	 * 判断坐标
	 * 
	 * @param x
	 * @param y
	 */
	public void getCellAtPoint(int x, int y){
		// Row 0 is the week title row, so board rows start at 1 and map to mCells[row - 1]. A
		// point inside the left or top padding gives a negative offset; integer division rounds it
		// toward 0, so it can still land in column 0 or row 0.
		int mx  = x-getPaddingLeft() ;
		int my = y-getPaddingTop() ;
		//第一行为周标题
		int row = my/mCellHeight;
		int column = mx/mCellWidth;
		if ((column >= 0 && column < 7) && (row >= 1 && row < 7)) {
			mTouchedCell = mCells[row-1][column] ;
		}else {
			mTouchedCell = null ;
		}		
	}
	/**
	 * @return 触碰的日历
	 */
	public CalendarCell getmTouchedCell() {
		return mTouchedCell;
	}
	/**
	 * @param mTouchedCell 触碰的日历
	 */
	public void setmTouchedCell(CalendarCell mTouchedCell) {
		this.mTouchedCell = mTouchedCell;
	}
	
	/**
	 * 设置日历变化监听器
	 * @param monthChangeListener
	 */
	public void setMonthChangeListener(OnMonthChangeListener monthChangeListener) {
		this.monthChangeListener = monthChangeListener;
	}
	
	/**
	 * 获得月份状态持有器
	 */
	public Map<String, String> getMaps() {
		return monthMaps;
	}

	/**
	 * 设置月份状态持有器
	 */
	public void setMaps(Map<String, String> monthMaps) {
		this.monthMaps = monthMaps;
	}

	/**
	 * 监听日历变化接口 
	 *
	 */
	public interface OnMonthChangeListener {
		/**
		 * 月份改变并加载完成后回调
		 */
		public void onMonthChanged();
	}
	
	/**
	 * Returns the year component of the currently selected date.
	 * @return The year.
	 */
	public 	int	getYear()
	{
		return mHelper.getYear();
	}
	
	/**
	 * Returns the month component of the currently selected date.
	 * @return The month.
	 */
	public	int	getMonth()
	{
		// MonthDisplayHelper months are 0-based; this getter returns 1 to 12.
		return mHelper.getMonth()+1;
	}
	
	/**
	 *
	 * Returns the day component of the currently touched date.
	 * @return The day.
	 */
	public	int	getDay()
	{
		if (mTouchedCell != null) {			
			return mTouchedCell.getDayOfMonth();
		}
		// With no touched cell this falls back to the day held in mRightNow.
		return mRightNow.get(Calendar.DAY_OF_MONTH) ;
	
	}
	
	/**
	 * 加载该日历的本月安排信息，未缓存时异步请求
	 */
	public void initScheduleData() {
		// Cached months are built at once; missing months are fetched in the background and built
		// when that finishes.
		String month_key = getYear()+"-"+getMonth();
		boolean existstatus = CalendarHelper.schedules.containsKey(month_key);
		// 1.存在该月数据，直接加载本月日程安排
		if(existstatus){
			initCells();
			invalidate();
			// 月份改变监听器，设定日历变化之后的一些操作
			if (monthChangeListener != null) {
				monthChangeListener.onMonthChanged();			
			}
		}
		else {
			// 2.不存在该月数据，重新请求加载日程安排
			// 防止加载过程中多次重复单击加载下个月
			if(!dosync){
				ScheduleTask priceTask = new ScheduleTask();
				priceTask.execute(new String[] { "" });
			}
		}
	}

	/**
	 * 异步请求类
	 * 
	 */
	private class ScheduleTask extends AsyncTask<String, Integer, String> {
		private int mYear, mMonth;

		@Override
		protected void onPreExecute() {
			dosync = true; // 开始执行同步
			mYear = getYear();
			mMonth = getMonth();
			progressDialog = ProgressDialog.show(context, "", "数据加载中,请稍候...",
					false);
		}

		@Override
		protected String doInBackground(String... params) {
            //加载当前年月的日程安排
			CalendarHelper.getSchedules(context, mYear, mMonth);
			return "true";
		}

		@Override
		protected void onPostExecute(String msg) {
			// 延迟0.5S显示
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mYear != getYear() || mMonth != getMonth()) {
						progressDialog.dismiss();
						dosync = false;
						initScheduleData();
						return;
					}
					//初始化日历块
					initCells();
					invalidate();
					// 月份改变监听器，设定日历变化之后的一些操作
					if (monthChangeListener != null) {
						monthChangeListener.onMonthChanged();
					}
					progressDialog.dismiss();
					dosync = false; // 完成执行同步
				}
			}, 500);
		}
	}
	
	/**
	 * A red day cell
	 *
	 */
	private class RedCell extends CalendarCell {
		public RedCell(int year, int month, int dayOfMon, Rect rect) {
			super(context, year,month,dayOfMon, rect);
			mPaint.setColor(HOLIDAY_COLOR);
		}

		public RedCell(int year, int month, int dayOfMon, Rect rect, boolean hasplan) {
			super(context, year,month,dayOfMon, rect,hasplan);
			mPaint.setColor(HOLIDAY_COLOR);
		}
	}

	/**
	 * A gray day cell
	 *
	 */
	private class GrayCell extends CalendarCell {
		public GrayCell(int year, int month, int dayOfMon, Rect rect) {
			super(context,year,month,dayOfMon, rect);
			mPaint.setColor(OTHER_DAY_COLOR);
			mPaint2.setColor(OTHER_DAY_COLOR);
		}

		public GrayCell(int year, int month, int dayOfMon, Rect rect, boolean hasplan) {
			super(context,year,month,dayOfMon, rect,hasplan);
			mPaint.setColor(OTHER_DAY_COLOR);
			mPaint2.setColor(OTHER_DAY_COLOR);
		}
	}
}
