/*
 * Pairs a public total count with a public list of ResultClassBean items that starts empty.
 */
package ltd.hyct.examaia.moudle.result.student;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.moudle.result.ResultClassBean;

public class ResultStudentClassList implements Serializable{
    public int total;
    public List<ResultClassBean> items = new ArrayList<>();
}
