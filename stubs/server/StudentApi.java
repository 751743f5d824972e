// Stand-in for the app's backend: the student's calls. The update check (app/version) answers the
// newest version of an app type from the table appVersions; its file is served under /files/.
package server;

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
    }
}
