package ltd.hyct.examaia.util.audio;

import java.util.List;

/**
 * AudioXianView 的绘制数据
 */
public class AudioLineData {
    // 线的总长度（px）
    public int lineLength;
    // 线所在的纵坐标
    public int lineY;
    // true 时不绘制
    public boolean noData;
    // 橙色线段，每段 {起点x, 终点x, y}
    public List<int[]> kSizeInfo;
}
