/*
 * Highlights on a sheet-music page image the beats that sound at a given playback position. setDur
 * builds a sorted list of the page's distinct beat times on its first call. Each call then finds
 * the time slot that holds the position, redraws the mark only when that slot changes, and reports
 * whether the position belongs to this page. newInstance puts the page and its size into the
 * arguments and reads them back at once.
 */
package ltd.hyct.examaia.fragment;

import android.graphics.RectF;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import ltd.hyct.examaia.xmldata2.BeatBean;
import ltd.hyct.examaia.xmldata2.PageBean;

/**
 * 一页乐谱（note.xml 的数据）：同一时间的音符一起标出。一个时间点持续到本页的下一个时间点，
 * 本页最后一个时间点按前一个间隔计。第一页从 0 开始，第一拍之前的时间也算在本页。
 */
public class SheetPlayFragment2 extends SheetPlayFragment {

    private PageBean pageBean;
    /**
     * Distinct beat times of the page in ascending order. Built on the first setDur call and never
     * rebuilt afterwards.
     */
    private List<Integer> times;
    /**
     * Beat time that is highlighted now, or -1 for none. Because it starts at -1, no mark is drawn
     * until a beat slot is hit.
     */
    private int markedTime = -1;

    public static SheetPlayFragment2 newInstance(PageBean pageBean, int width, int height) {
        Bundle args = new Bundle();
        args.putSerializable(DATA1, pageBean);
        args.putInt(DATA3, width);
        args.putInt(DATA4, height);
        SheetPlayFragment2 fragment = new SheetPlayFragment2();
        fragment.setArguments(args);
        // Fills the fields immediately, so the returned instance already holds its page and size
        // before any lifecycle callback runs.
        fragment.readArguments(args);
        return fragment;
    }

    @Override
    protected void readArguments(Bundle args) {
        pageBean = (PageBean) args.getSerializable(DATA1);
        pagePath = pageBean.pagePath;
        width = args.getInt(DATA3);
        height = args.getInt(DATA4);
    }

    @Override
    public boolean setDur(long dur) {
        if (times == null) {
            // The TreeSet sorts the times and drops duplicates; for example, beats at 0, 500, 500
            // and 1000 give times [0, 500, 1000].
            TreeSet<Integer> set = new TreeSet<>();
            for (BeatBean beatBean : pageBean.beatBeans) {
                set.add(beatBean.time);
            }
            times = new ArrayList<>(set);
        }
        int time = -1;
        boolean onPage = false;
        if (dur >= 0 && !times.isEmpty()) {
            for (int i = 0; i < times.size(); i++) {
                long end;
                if (i + 1 < times.size()) {
                    end = times.get(i + 1);
                } else {
                    // The last slot is as long as the gap before it, so times [0, 500, 1000] give
                    // a last slot of [1000, 1500). A single time gets a slot 1000 long.
                    end = times.get(i) + (i > 0 ? times.get(i) - times.get(i - 1) : 1000);
                }
                // Slots are half-open: a dur equal to the next time falls into the next slot.
                if (dur >= times.get(i) && dur < end) {
                    time = times.get(i);
                    break;
                }
            }
            // A position after pageBean.start but before the first beat still counts as on the
            // page, though time stays -1 and nothing is marked.
            onPage = time >= 0 || (dur >= pageBean.start && dur < times.get(0));
        }
        // Redraws only when the slot changes. When time is -1, no beat matches, so mark receives
        // an empty list.
        if (time != markedTime) {
            markedTime = time;
            List<RectF> rects = new ArrayList<>();
            for (BeatBean beatBean : pageBean.beatBeans) {
                if (beatBean.time == time) {
                    // Converts x, y, w, h into a rectangle with edges left x, top y, right x + w
                    // and bottom y + h.
                    rects.add(new RectF((float) beatBean.x, (float) beatBean.y,
                            (float) (beatBean.x + beatBean.w), (float) (beatBean.y + beatBean.h)));
                }
            }
            mark(rects, COLOR_BEAT);
        }
        return onPage;
    }
}
