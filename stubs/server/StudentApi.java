// Stand-in for the app's backend: the student's calls. The update check (app/version) answers the
// newest version of an app type from the table appVersions; its file is served under /files/.
// The student's classes, leaving one, class-hour records and messages read and change the class
// store of TeacherClassApi; a message for a student (receiverId) tells what the class's teacher did.
package server;

import java.util.ArrayList;
import java.util.List;

public class StudentApi {

    /** The newest version of an app: index is compared with the app's versionCode. */
    public static class AppVersion {
        public String appType;
        public int index;
        public String desc;
        public String file;
    }

    static void routes() {
        Backend.get("app/version/", req -> {
            for (AppVersion version : Store.table("appVersions", AppVersion.class)) {
                if (version.appType.equals(req.param("appType"))) {
                    return Backend.map("index", version.index, "desc", version.desc, "url", Backend.fileUrl(version.file));
                }
            }
            throw Backend.fail("没有该应用的版本");
        });
        Backend.post("child/class/queryPageByStudent", req -> {
            String me = req.user().id;
            List<Object> list = new ArrayList<>();
            for (TeacherClassApi.Member m : TeacherClassApi.members()) {
                if (m.studentId.equals(me)) {
                    list.add(TeacherClassApi.classBean(TeacherClassApi.classRow(m.classId), TeacherClassApi.hoursOf(m.classId, me)));
                }
            }
            return Backend.page(list, req.intParam("pageNum", 1), req.intParam("pageSize", 10));
        });
        Backend.post("child/classMember/withdrawal", req -> {
            TeacherClassApi.leave(req.param("classId"), req.user());
            return true;
        });
        Backend.post("child/classMemberMsg/queryStudentMsgList", req -> {
            String me = req.user().id;
            List<Object> list = new ArrayList<>();
            for (TeacherClassApi.Message m : TeacherClassApi.messages()) {
                if (m.receiverId.equals(me)) {
                    list.add(0, Backend.map("mesContent", m.mesContent, "createTime", m.createTime));
                }
            }
            return Backend.page(list, req.intParam("pageNum", 1), req.intParam("pageSize", 10));
        });
        Backend.post("child/classHour/queryClassHourRecordByStudent", req -> {
            String me = req.user().id;
            List<Object> list = new ArrayList<>();
            for (TeacherClassApi.ClassHour hour : TeacherClassApi.classHours()) {
                for (TeacherClassApi.HourStudent s : TeacherClassApi.hourStudents()) {
                    if (hour.classId.equals(req.param("classId")) && s.classHourId.equals(hour.id) && s.studentId.equals(me)
                            && s.leaveClassTime != null && s.intoClassTime.startsWith(req.param("dateStr"))) {
                        list.add(Backend.map("classHourId", hour.id, "intoClassTime", s.intoClassTime, "leaveClassTime", s.leaveClassTime,
                                "txtContent", hour.txtContent, "voiceContent", hour.voiceContent));
                    }
                }
            }
            return list;
        });
    }

    /** Tells each student of the class hour the teacher's comment on it. */
    public static void commented(TeacherClassApi.ClassHour hour) {
        TeacherClassApi.ClassRow row = TeacherClassApi.classRow(hour.classId);
        for (TeacherClassApi.HourStudent s : TeacherClassApi.hourStudents()) {
            if (s.classHourId.equals(hour.id)) {
                tell(row.id, s.studentId, Store.user(row.teacherId).username + "老师点评了" + row.className + "的课：" + hour.txtContent);
            }
        }
    }

    /** Leaves a student a message about what the class's teacher did. */
    public static void tell(String classId, String studentId, String text) {
        TeacherClassApi.Message m = new TeacherClassApi.Message();
        m.id = Store.newId();
        m.classId = classId;
        m.senderId = TeacherClassApi.classRow(classId).teacherId;
        m.receiverId = studentId;
        m.mesContent = text;
        m.createTime = Backend.now();
        TeacherClassApi.messages().add(m);
    }
}
