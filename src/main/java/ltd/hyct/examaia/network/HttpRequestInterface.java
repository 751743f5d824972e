/*
 * Declares the Retrofit endpoints the app calls, each as a relative path resolved against the
 * Retrofit base URL. Every method returns a Call<BaseResultModel> that sends nothing until it is
 * executed or enqueued, and BaseCallback and BaseDataIsStringCallback both fit those Calls.
 * Annotations decide where each argument goes: @Body goes through the configured converter, @Query
 * joins the URL, @Field forms a url-encoded body, @Path fills a braced segment, and @Part becomes
 * a multipart part. No state lives here; Retrofit.create supplies the implementation.
 */
package ltd.hyct.examaia.network;

import java.util.Map;

import ltd.hyct.examaia.moudle.request.PayInfoModel;
import ltd.hyct.examaia.moudle.request.RequestCreateClass;
import ltd.hyct.examaia.moudle.request.RequestCreateClassHour;
import ltd.hyct.examaia.moudle.request.RequestTeacherAddClassHourContent;
import ltd.hyct.examaia.moudle.request.RequestTeacherQueryClassHourRecord;
import ltd.hyct.examaia.moudle.request.RequestTeacherRemoveStu;
import ltd.hyct.examaia.moudle.request.RequestTeacherSendExer;
import ltd.hyct.examaia.moudle.request.RequestUpdateClass;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface HttpRequestInterface {

    /**
     * The map's entries are serialized as the JSON body by the configured converter.
     */
    @POST("user/login")
    Call<BaseResultModel> login(@Body Map<String, String> map);

    /**
     * Takes the same map-shaped body as login; the keys are chosen by the caller.
     */
    @POST("user/register")
    Call<BaseResultModel> register(@Body Map<String, String> map);

    /**
     * A multipart PUT with a single file part; the caller builds the MultipartBody.Part, including
     * its form name and file name.
     */
    @PUT("user/image")
    @Multipart
    Call<BaseResultModel> swichUserImage(@Part MultipartBody.Part file);

    /**
     * A PUT with a map body; the keys are chosen by the caller.
     */
    @PUT("user/pwd")
    Call<BaseResultModel> userChangePwd(@Body Map<String, String> map);

    /**
     * POSTs the caller's map as the body.
     */
    @POST("user/complete")
    Call<BaseResultModel> userComplete(@Body Map<String, String> map);

    /**
     * A GET with no parameters, so the request carries only the path.
     */
    @GET("user/detail")
    Call<BaseResultModel> userDetial();

    /**
     * bookType("1") requests book/type?type=1; a null type drops the parameter, because Retrofit
     * skips null query values.
     */
    @GET("book/type")
    Call<BaseResultModel> bookType(@Query("type") String type);

    /**
     * A search sent as a POST body rather than as query parameters.
     */
    @POST("book/search")
    Call<BaseResultModel> bookSearchSong(@Body Map<String, String> map);

    /**
     * bookQuestions("12", "2") becomes book/questions?songId=12&resourceType=2, in declaration
     * order.
     */
    @GET("book/questions")
    Call<BaseResultModel> bookQuestions(@Query("songId") String songId, @Query("resourceType") String resourceType);

    /**
     * Sends four query parameters in the order day, resourceType, songId, totalDay. Any null
     * argument is left out of the URL instead of being sent empty.
     */
    @GET("book/pager/questions")
    Call<BaseResultModel> pagerQuestions(@Query("day") String day, @Query("resourceType") String resourceType, @Query("songId") String songId, @Query("totalDay") String totalDay);

    //单个歌曲题目语音
    @GET("book/voice")
    Call<BaseResultModel> bookVoice(@Query("answerUrl") String answerUrl, @Query("standardAnswerStr") String standardAnswerStr);

    //获取充值套餐
    @GET("pay/items")
    Call<BaseResultModel> getPayItems();

    /**
     * The PayInfoModel object is serialized whole as the body.
     */
    @POST("pay/ali/str")
    Call<BaseResultModel> getPayInfo(@Body PayInfoModel jsonStr);

    /**
     * checkPayAli("T1") requests pay/ali/T1. A null outTradeNo makes Retrofit throw, because path
     * values cannot be null.
     */
    @GET("pay/ali/{outTradeNo}")
    Call<BaseResultModel> checkPayAli(@Path("outTradeNo") String outTradeNo);

    //发送验证码
    @GET("sms")
    Call<BaseResultModel> sendSms(@Query("phoneNum") String phoneNum);

    //验证验证码
    @GET("sms/verify")
    Call<BaseResultModel> verifySms(@Query("phoneNum") String phoneNum, @Query("checkCode") String checkCode);

    //文件上传
    @POST("child/file/upload")
    @Multipart
    Call<BaseResultModel> uploadFile(@Part MultipartBody.Part file);
    /**************class************/

    //获取班级列表
    @POST("child/class/queryAllByTeacherId")
    Call<BaseResultModel> queryClassByTeacherId();

    //    创建班级
    @POST("child/class/create")
    Call<BaseResultModel> createClass(@Body RequestCreateClass requestCreateClass);

    //    修改班级信息
    @POST("child/class/update")
    Call<BaseResultModel> updateClassInfo(@Body RequestUpdateClass requestUpdateClass);

    //    通过扫码加入班级
    @FormUrlEncoded
    @POST("child/classMember/addStudentByQR")
    Call<BaseResultModel> classAddStudentByQR(@Field("classId") String classId);

    /**********************notice */
    //班级大喇叭
    //获取老师班级大喇叭列表
    @POST("child/classMemberMsg/queryTeacherMsgList")
    Call<BaseResultModel> queryTeacherMsg(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    //获取学生班级大喇叭列表
    @FormUrlEncoded
    @POST("child/classMemberMsg/queryStudentMsgList")
    Call<BaseResultModel> queryStudentMsgList(@Field("pageNum") String pageNum, @Field("pageSize") String pageSize);

    //老师端，获取未读消息数量
    @POST("child/classMemberMsg/messageNum")
    Call<BaseResultModel> queryMessageNum();

    //老师端，更新为已读消息
    @POST("child/classMemberMsg/updateTeacherMsgReader")
    Call<BaseResultModel> updateTeacherMsgReader();

    /**********************/
    //获取班课人员列表
    @POST("child/classMember/queryAllMember")
    Call<BaseResultModel> queryAllClassMember(@Query("classId") String classId);

//    退出班级
    @FormUrlEncoded
    @POST("child/classMember/withdrawal")
    Call<BaseResultModel> studentWithdrawal(@Field("classId") String classId);

    // 删除学生
    @POST("child/classMember/batchRemoveStudents")
    Call<BaseResultModel> batchRemoveStudents(@Body RequestTeacherRemoveStu classIdAndStuIds);

    // 删除班级
    @POST("child/class/delete")
    Call<BaseResultModel> deleteClass(@Body Map<String, String> map);

    //    发送教学资源
    @POST("child/problem/send/addSong")
    Call<BaseResultModel> teacherSendExer(@Body RequestTeacherSendExer exer);

    //    查询纸质题目学生列表
    @POST("child/problem/paper/question/queryPaperQuestionStudentList")
    Call<BaseResultModel> queryPaperQuestionStudentList(@Body Map<String, String> classIdAndPaperId);

    //    获取布置题型列表
    @POST("child/problem/paper/question/queryPaperQuestionTeacherList")
    Call<BaseResultModel> teacherQueryPaperQuestionTeacherList(@Body Map<String, String> classIdAndPaperId);

    //    更改题目布置状态
    @FormUrlEncoded
    @POST("child/problem/paper/question/queryPaperQuestionStatus")
    Call<BaseResultModel> queryPaperQuestionStatus(@Field("paperId") String paperId
            , @Field("problemId") String problemId, @Field("questionId") String questionId);

    //提交试卷答案
    @POST("child/problem/paper/answer/submit")
    Call<BaseResultModel> paperanswersubmit(@Body Map<String, String> problemIdAndAnswerList);

    // 提交纸质答案
    @POST("child/problem/paper/question/addPaperQuectionContent")
    Call<BaseResultModel> TeacherAddPaperQuectionContent(@Body Map<String, String> map);

    //提交练习题答案
    @POST("child/problem/exercise/submit")
    Call<BaseResultModel> exerciseanswersubmit(@Body Map<String, String> problemIdAndAnswerList);

    //查询试卷答题记录
    @POST("child/problem/paper/answer/queryPaperQuestionAnswerRecordList")
    Call<BaseResultModel> queryPaperQuestionAnswerRecordList(@Body Map<String, String> problemIdAndStudentId);

    //    查询学生是否有问题未完成
    @POST("child/problem/record/queryProblemRecordNewest")
    Call<BaseResultModel> queryProblemRecordNewest(@Body Map<String, String> problemRecordId);

    //   查询问题的详细情况
    @POST("child/problem/record/queryProblemList")
    Call<BaseResultModel> teacherQueryProblemList(@Body Map<String, String> problemIdAndStudentId);

    //获取歌唱唱歌算法
    @POST("automatic/question/singing")
    Call<BaseResultModel> singing(@Body Map<String, String> map);

    /**
     * Takes the same map body shape as singing.
     */
    @POST("automatic/question/c_sharp")
    Call<BaseResultModel> c_sharp(@Body Map<String, String> map);


    //创建课堂课程
    @POST("child/classHour/createClassHour")
    Call<BaseResultModel> createClassHour(@Body RequestCreateClassHour requestCreateClassHour);

    //通过扫码加入课程
    @FormUrlEncoded
    @POST("child/classHour/addClassHourStudentByQR")
    Call<BaseResultModel> addClassHourStudentByQR(@Field("classHourId") String classHourId);

    //获取课堂学生列表
    @POST("child/classHour/queryClassHourStudent")
    Call<BaseResultModel> queryClassHourStudent(@Body RequestCreateClassHour requestCreateClassHour);

    // 获取最新课程
    @POST("child/classHour/queryNewestClassHour")
    Call<BaseResultModel> queryNewestClassHour(@Body RequestCreateClassHour requestCreateClassHour);

    //学生端分页查询班级
    @FormUrlEncoded
    @POST("child/class/queryPageByStudent")
    Call<BaseResultModel> queryPageByStudent(@Field("pageNum") String pageNum, @Field("pageSize") String pageSize);

    //查询课堂课程剩余数量
    @POST("child/classHour/queryClassHourNumByStudent")
    Call<BaseResultModel> queryClassHourNumByStudent(@Query("classId") String classId, @Query("studentId") String studentId);

    //结束课堂课程
    @POST("child/classHour/stopClassHour")
    Call<BaseResultModel> stopClassHour(@Query("classHourId") String classHourId);

    //老师查询课程详情
    @POST("child/classHour/queryClassHourRecordByTeacher")
    Call<BaseResultModel> queryClassHourRecordByTeacher(@Body RequestTeacherQueryClassHourRecord ClassHourId);

    //学生查询课程详情
    @POST("child/classHour/queryClassHourRecordByStudent")
    Call<BaseResultModel> queryClassHourRecordByStudent(@Body Map<String, String> ClassHourId);

    // 添加课程内容
    @POST("child/classHour/addClassHourContent")
    Call<BaseResultModel> addClassHourContent(@Body RequestTeacherAddClassHourContent addClassHourContent);

    /**
     * 求助模块
     */

    //学生端，问题求助列表
    @POST("child/seekHelp/queryListByStudent")
    Call<BaseResultModel> queryHelpListByStudent(@Body Map<String, String> map);

    //老师端，问题求助列表
    @POST("child/seekHelp/queryListByTeacher")
    Call<BaseResultModel> teacherQueryTeacherList(@Body Map<String, String> map);

    //老师端，获取之前作答的问题
    @POST("child/anewProblem/queryAnewProblemSongAnswerList")
    Call<BaseResultModel> queryAnewProblemSongAnswerList(@Body Map<String, String> map);

    //查询老师是否布置重新作答题目
    @POST("child/anewProblem/queryAnewProblemRecordNewest")
    Call<BaseResultModel> teacherQueryAnewProblemRecordNewest(@Body Map<String, String> map);

    //查询老师是否布置重新作答题目详情
    @POST("child/anewProblem/queryAnewProblemRecordTeacherList")
    Call<BaseResultModel> teacherQueryAnewProblemRecordTeacherList(@Body Map<String, String> map);

    //老师布置重新作答题目
    @POST("child/anewProblem/addAnewProblem")
    Call<BaseResultModel> teacherAddAnewProblem(@Body Map<String, String> map);

    //求助问题详情
    @POST("child/seekHelp/querySeekHelpDetails")
    Call<BaseResultModel> querySeekHelpDetails(@Query("seekHelpId") String seekHelpId);

    //老师端，添加回复
    @POST("child/seekHelp/addReply")
    Call<BaseResultModel> teacherHelpAddReply(@Body Map<String, String> map);

    //老师端，将求助信息列表修改为处理中/已处理
    @POST("child/seekHelp/updateStatus")
    Call<BaseResultModel> updateStatus(@Body Map<String, String> map);

    // 老师端，获取未处理的求助数量
    @GET("child/seekHelp/queryUntreatedNum")
    Call<BaseResultModel> queryUntreatedNum();

    /**
     * 微信支付
     */
    @POST("wx/pay")
    Call<BaseResultModel> getWechatPayInfo(@Body PayInfoModel payInfoModel);

    /**
     * Like checkPayAli, the trade number fills the braced segment and must not be null.
     */
    @GET("wx/code/{outTradeNo}")
    Call<BaseResultModel> wxCodeDetail(@Path("outTradeNo") String outTradeNo);

    /**
     * 查询当前服务器时间
     */
    @GET("child/time/getCurrentTimeData")
    Call<BaseResultModel> getCurrentTimeData();


    /**
     * Keeps the trailing slash, so updateApp("1") requests app/version/?appType=1.
     */
    @GET("app/version/")
    Call<BaseResultModel> updateApp(@Query("appType") String appType);


    /**
     * 用户vip详情
     */
    @GET("pay/items/detail")
    Call<BaseResultModel> userVipDetail();

}
