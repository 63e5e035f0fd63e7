package com.bribetor.components.calendar;

/**
 * 农历: 每个日历块持有一个 (CalendarCell.lc), 对应日历块的农历日期文字 lunarDay。
 * 日历块目前不显示农历文字 (lunarDay 保持为空), 所以只需无参构造, 不做公历到农历的换算。
 */
public class LunarCalendar {
}
