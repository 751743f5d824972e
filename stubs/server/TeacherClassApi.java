// Stand-in for the app's backend: the class store. A teacher's classes, their members, class hours
// (started by the teacher, joined by a student's scan, stopped, then given the teacher's comment)
// and the messages a student's actions leave for the teacher (the teacher's comment on a class hour
// goes to its students through StudentApi). The student side reads and changes
// the same tables through join, leave and message.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TeacherClassApi {

    public static class ClassRow {
        public String id;
        public String teacherId;
        public String className;
        public String schoolName;
    }

    public static class Member {
        public String classId;
        public String studentId;
        public String joinTime;
    }

    public static class ClassHour {
        public String id;
        public String classId;
        public String createTime;
        public String stopTime;
        public String txtContent;
        public String voiceContent;
    }

    /** A student in a class hour: joined by scanning its QR code, left when the hour stopped. */
    public static class HourStudent {
        public String classHourId;
        public String studentId;
        public String intoClassTime;
        public String leaveClassTime;
    }

    /** A message for receiverId (the class's teacher for what students do) about senderId. */
    public static class Message {
        public String id;
        public String classId;
        public String senderId;
        public String receiverId;
        public String mesContent;
        public String createTime;
        public boolean read;
    }

    public static List<ClassRow> classes() {
        return Store.table("classes", ClassRow.class);
    }

    public static List<Member> members() {
        return Store.table("classMembers", Member.class);
    }

    public static List<ClassHour> classHours() {
        return Store.table("classHours", ClassHour.class);
    }

    public static List<HourStudent> hourStudents() {
        return Store.table("classHourStudents", HourStudent.class);
    }

    public static List<Message> messages() {
        return Store.table("classMessages", Message.class);
    }

    static void routes() {
        Backend.post("child/class/queryAllByTeacherId", req -> {
            String me = req.user().id;
            List<Object> list = new ArrayList<>();
            for (ClassRow row : classes()) {
                if (row.teacherId.equals(me)) {
                    list.add(classBean(row, hoursOf(row.id, null)));
                }
            }
            return list;
        });
        Backend.post("child/class/create", req -> {
            ClassRow row = new ClassRow();
            row.id = Store.newId();
            row.teacherId = req.user().id;
            row.className = req.param("className");
            row.schoolName = req.param("schoolName");
            classes().add(row);
            return row.id;
        });
        Backend.post("child/class/update", req -> {
            ClassRow row = ownClass(req, req.param("classId"));
            row.className = req.param("className");
            row.schoolName = req.param("schoolName");
            return null;
        });
        Backend.post("child/class/delete", req -> {
            String id = ownClass(req, req.param("id")).id;
            classes().removeIf(row -> row.id.equals(id));
            members().removeIf(m -> m.classId.equals(id));
            classHours().removeIf(h -> h.classId.equals(id));
            return null;
        });
        Backend.post("child/classMember/queryAllMember", req -> {
            req.user();
            List<Object> list = new ArrayList<>();
            for (Member m : members()) {
                if (m.classId.equals(req.param("classId"))) {
                    Store.User u = Store.user(m.studentId);
                    list.add(Backend.map("studentId", u.id, "studentName", u.username, "studentImgUrl", u.image, "hasVip", u.hasVip));
                }
            }
            return list;
        });
        Backend.post("child/classMember/batchRemoveStudents", req -> {
            String classId = ownClass(req, req.param("classId")).id;
            for (String studentId : req.param("studentId").split(",")) {
                members().removeIf(m -> m.classId.equals(classId) && m.studentId.equals(studentId));
            }
            return null;
        });
        Backend.post("child/classMember/addStudentByQR", req -> {
            join(req.param("classId"), req.user());
            return null;
        });
        Backend.post("child/classHour/createClassHour", req -> {
            ClassHour hour = new ClassHour();
            hour.id = Store.newId();
            hour.classId = ownClass(req, req.param("classId")).id;
            hour.createTime = Backend.now();
            classHours().add(hour);
            return Backend.map("classHourId", hour.id);
        });
        Backend.post("child/classHour/queryNewestClassHour", req -> {
            ClassHour hour = running(ownClass(req, req.param("classId")).id);
            return hour == null ? null : Backend.map("classHourId", hour.id);
        });
        Backend.post("child/classHour/queryClassHourStudent", req -> {
            ClassHour hour = running(ownClass(req, req.param("classId")).id);
            HourStudent in = null;
            for (HourStudent s : hourStudents()) {
                in = hour != null && s.classHourId.equals(hour.id) ? s : in;
            }
            if (in == null) {
                return null;
            }
            Store.User u = Store.user(in.studentId);
            return Backend.map("classHourId", hour.id, "studentId", u.id, "studentName", u.username, "studentImgUrl", u.image);
        });
        Backend.post("child/classHour/addClassHourStudentByQR", req -> {
            ClassHour hour = classHour(req.param("classHourId"));
            Store.User student = req.user();
            if (hour.stopTime != null) {
                throw Backend.fail("本节课已结束");
            }
            if (member(hour.classId, student.id) == null) {
                throw Backend.fail("您还不是该班级的学生");
            }
            HourStudent s = new HourStudent();
            s.classHourId = hour.id;
            s.studentId = student.id;
            s.intoClassTime = Backend.now();
            hourStudents().add(s);
            return null;
        });
        Backend.post("child/classHour/stopClassHour", req -> {
            ClassHour hour = classHour(req.param("classHourId"));
            ownClass(req, hour.classId);
            hour.stopTime = Backend.now();
            for (HourStudent s : hourStudents()) {
                if (s.classHourId.equals(hour.id) && s.leaveClassTime == null) {
                    s.leaveClassTime = hour.stopTime;
                }
            }
            return null;
        });
        Backend.post("child/classHour/addClassHourContent", req -> {
            ClassHour hour = classHour(req.param("classHourId"));
            ownClass(req, hour.classId);
            hour.txtContent = req.param("txtContent");
            hour.voiceContent = req.param("voiceContent");
            StudentApi.commented(hour);
            return null;
        });
        Backend.post("child/classHour/queryClassHourRecordByTeacher", req -> {
            ownClass(req, req.param("classId"));
            List<Object> list = new ArrayList<>();
            for (ClassHour hour : classHours()) {
                for (HourStudent s : hourStudents()) {
                    if (hour.classId.equals(req.param("classId")) && s.classHourId.equals(hour.id) && s.studentId.equals(req.param("studentId"))
                            && s.leaveClassTime != null && s.intoClassTime.startsWith(req.param("dateStr"))) {
                        list.add(Backend.map("classHourId", hour.id, "intoClassTime", s.intoClassTime, "leaveClassTime", s.leaveClassTime,
                                "txtContent", hour.txtContent, "voiceContent", hour.voiceContent));
                    }
                }
            }
            return list;
        });
        Backend.post("child/classHour/queryClassHourNumByStudent", req -> {
            req.user();
            return Backend.map("classHourNum", hoursOf(req.param("classId"), req.param("studentId")));
        });
        Backend.post("child/classMemberMsg/queryTeacherMsgList", req -> {
            String me = req.user().id;
            List<Object> list = new ArrayList<>();
            for (Message m : messages()) {
                if (m.receiverId.equals(me)) {
                    list.add(Backend.map("mesContent", m.mesContent, "studentImgUrl", Store.user(m.senderId).image, "createTime", m.createTime));
                }
            }
            Collections.reverse(list);
            return Backend.page(list, req.intParam("pageNum", 1), req.intParam("pageSize", 10));
        });
        Backend.post("child/classMemberMsg/messageNum", req -> {
            String me = req.user().id;
            int unread = 0;
            for (Message m : messages()) {
                if (m.receiverId.equals(me) && !m.read) {
                    unread++;
                }
            }
            return Backend.map("messageNum", unread);
        });
        Backend.post("child/classMemberMsg/updateTeacherMsgReader", req -> {
            String me = req.user().id;
            for (Message m : messages()) {
                if (m.receiverId.equals(me)) {
                    m.read = true;
                }
            }
            return null;
        });
    }

    /** A student joins a class (the class QR code's scan) and its teacher is told. */
    public static void join(String classId, Store.User student) {
        ClassRow row = classRow(classId);
        if (member(classId, student.id) != null) {
            throw Backend.fail("您已经在该班级中了");
        }
        Member m = new Member();
        m.classId = classId;
        m.studentId = student.id;
        m.joinTime = Backend.now();
        members().add(m);
        message(classId, student.id, student.username + "加入了" + row.className);
    }

    /** A student leaves a class and its teacher is told. */
    public static void leave(String classId, Store.User student) {
        ClassRow row = classRow(classId);
        if (!members().remove(member(classId, student.id))) {
            throw Backend.fail("您不在该班级中");
        }
        message(classId, student.id, student.username + "退出了" + row.className);
    }

    /** Leaves the class's teacher a message about what the student did. */
    public static void message(String classId, String studentId, String text) {
        Message m = new Message();
        m.id = Store.newId();
        m.classId = classId;
        m.senderId = studentId;
        m.receiverId = classRow(classId).teacherId;
        m.mesContent = text;
        m.createTime = Backend.now();
        messages().add(m);
    }

    /** The class as the class lists show it. */
    public static Object classBean(ClassRow row, int classHourNum) {
        return Backend.map("classId", row.id, "className", row.className, "schoolName", row.schoolName, "classHourNum", classHourNum);
    }

    /** The class's finished class hours, or those a student attended when studentId is given. */
    public static int hoursOf(String classId, String studentId) {
        int n = 0;
        for (ClassHour hour : classHours()) {
            if (hour.classId.equals(classId) && hour.stopTime != null) {
                boolean attended = studentId == null;
                for (HourStudent s : hourStudents()) {
                    attended |= s.classHourId.equals(hour.id) && s.studentId.equals(studentId);
                }
                n += attended ? 1 : 0;
            }
        }
        return n;
    }

    public static Member member(String classId, String studentId) {
        for (Member m : members()) {
            if (m.classId.equals(classId) && m.studentId.equals(studentId)) {
                return m;
            }
        }
        return null;
    }

    public static ClassRow classRow(String id) {
        for (ClassRow row : classes()) {
            if (row.id.equals(id)) {
                return row;
            }
        }
        throw Backend.fail("班级不存在");
    }

    static ClassRow ownClass(Backend.Req req, String id) {
        ClassRow row = classRow(id);
        if (!row.teacherId.equals(req.user().id)) {
            throw Backend.fail("不是您的班级");
        }
        return row;
    }

    static ClassHour classHour(String id) {
        for (ClassHour hour : classHours()) {
            if (hour.id.equals(id)) {
                return hour;
            }
        }
        throw Backend.fail("课程不存在");
    }

    /** The class's newest class hour that is not stopped; null if none. */
    static ClassHour running(String classId) {
        ClassHour newest = null;
        for (ClassHour hour : classHours()) {
            if (hour.classId.equals(classId) && hour.stopTime == null) {
                newest = hour;
            }
        }
        return newest;
    }
}
