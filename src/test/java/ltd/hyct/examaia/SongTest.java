/*
 * Drives song resources end to end against the in-process backend. Song zips are fetched and
 * unpacked through ZipFileManager, read into timed pages by MusicDatabean or XmlDateMine, shown in
 * SheetPlayFragment pages, highlighted while playing and recorded. The helper unpacked blocks
 * until the download listener fills its one-slot result, so callers get either a ready folder path
 * or a "failed: " string. clauseFolder writes a small song folder to disk, so the parsing and
 * setDur tests need no download.
 */
package ltd.hyct.examaia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.fragment.SheetPlayFragment;
import ltd.hyct.examaia.fragment.SheetPlayFragment2;
import ltd.hyct.examaia.fragment.student.StudentPractiseFragment;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.hyct.examaia.xmldata2.BeatBean;
import ltd.hyct.examaia.xmldata2.XmlDateMine;
import ltd.ityll.pianopre_school_education.R;
import server.Backend;
import server.Store;

/** Song resources and the score: download, unpack, read, show, play, record, upload. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongTest extends AppTest {

    /** Unpacks a seeded song zip through ZipFileManager as the screens do; returns its folder. */
    private static String unpacked(String file, List<String> loading) {
        // A one-element array lets the anonymous listener hand back its outcome, because locals
        // captured by an inner class must be effectively final; null means still pending.
        String[] result = new String[1];
        ZipFileManager.getInstance().getZipDir(Backend.fileUrl(file), new ZipFileManager.LoadingAble() {
            @Override
            public void showLoading() {
                // Each loading call is appended in order, so a test can check that a cached zip
                // shows no loading at all.
                loading.add("show");
            }

            @Override
            public void dismissLoading() {
                loading.add("dismiss");
            }
        }, new FileDownloanListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinish(String path) {
                result[0] = path;
            }

            @Override
            public void onFail(String msg) {
                // The "failed: " prefix puts failures in the same return value as a path, so a
                // caller can compare both with one assertEquals.
                result[0] = "failed: " + msg;
            }
        });
        // The listener may report after this call has returned, so the helper waits until either
        // onFinish or onFail has written the slot.
        waitUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void wholeSongOpensFromItsQuestionsShowsTheBeatPlayedAndUploadsTheRecording() throws Exception {
        signIn(STUDENT);
        // Every source the MediaPlayer shadow opens reports a 4000 ms duration and no preparation
        // delay, so playback length is fixed for the checks below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        FragmentHolderActivity activity = open(StudentPractiseFragment.newInstance("101", "EDITION_THOMPSON", "小星星", null));
        FragmentManager fm = activity.getSupportFragmentManager();
        // the 演 奏 tab groups the song's recite questions by kind; 全曲演奏 lists its whole-song question
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Picks the child tab whose DATA4 argument is "recite"; if none matches, recite stays null
        // and the next line throws.
        Fragment recite = null;
        for (Fragment tab : fm.findFragmentByTag("StudentPractiseFragment").getChildFragmentManager().getFragments()) {
            if ("recite".equals(tab.getArguments().getString("DATA4"))) {
                recite = tab;
            }
        }
        row(recite.getView().findViewById(R.id.recycle), R.id.tv_name, "全曲演奏").performClick();
        idle(100);
        Fragment questions = fm.findFragmentByTag("StudentSelfQuestionListSecondFragment");
        row(questions.getView().findViewById(R.id.recycle), R.id.tv_index, "乐曲").performClick();
        // The song screen appears only after its zip is fetched and unpacked, so this polls for it
        // instead of idling a fixed time.
        waitUntil(() -> fm.findFragmentByTag("StudentSelfPlayingWholeSongFragment") != null);

        // the zip came from the stand-in, unpacked; the first page shows
        Fragment song = fm.findFragmentByTag("StudentSelfPlayingWholeSongFragment");
        // DATA1 holds the unpacked folder, so the expected page image is read from the same files
        // the screen used.
        String dir = song.getArguments().getString("DATA1");
        ViewPager pager = song.getView().findViewById(R.id.viewpager);
        waitUntil(() -> pager.getAdapter() != null);
        // "android:switcher:<viewId>:<position>" is the tag FragmentPagerAdapter gives its pages,
        // so this finds page 0 without going through the adapter.
        Fragment page = song.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        ImageView sheet = page.getView().findViewById(R.id.iv_sheet_play);
        // Waits for layout; a zero width would make the scale below zero and every pixel probe
        // land at the corner.
        waitUntil(() -> sheet.getWidth() > 0);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(((BitmapDrawable) sheet.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(dir + "/page_1.png")));

        // playing 1.25 s in marks the third beat (1.0-1.5 s at 120) of the first page only
        song.getView().findViewById(R.id.iv_play).performClick();
        idle(1250);
        Bitmap shown = Bitmap.createBitmap(sheet.getWidth(), sheet.getHeight(), Bitmap.Config.ARGB_8888);
        sheet.draw(new Canvas(shown));
        // Recomputes a centred fit of a 420 by 594 image: the smaller ratio scales it, and dx, dy
        // are the side margins. For a 360 by 600 view, scale is min(0.857, 1.010) = 0.857, dx is 0
        // and dy is (600 - 509.1) / 2 ≈ 45.4.
        float scale = Math.min(sheet.getWidth() / 420f, sheet.getHeight() / 594f);
        float dx = (sheet.getWidth() - 420 * scale) / 2;
        float dy = (sheet.getHeight() - 594 * scale) / 2;
        // Image point (260, 170) is expected inside the highlighted beat and (90, 170) outside it;
        // both go through the same scale and margins.
        int third = shown.getPixel((int) (dx + 260 * scale), (int) (dy + 170 * scale));
        assertEquals(Color.WHITE, shown.getPixel((int) (dx + 90 * scale), (int) (dy + 170 * scale)));
        // The highlight is judged by a strong red and weak blue channel rather than one exact
        // colour.
        assertTrue(Color.red(third) > 240 && Color.blue(third) < 200);
        song.getView().findViewById(R.id.iv_play).performClick();

        // recording runs with the accompaniment to its end; the recorded wav is uploaded
        Voice voice = new Voice(n -> 440);
        // An id taken before recording is a lower bound for the ids the upload can receive;
        // uploaded searches the 20 ids from here on.
        long firstId = Long.parseLong(Store.newId());
        song.getView().findViewById(R.id.ll_start_record).performClick();
        // playAlong keeps going until the screen's recorder lists at least one wav file.
        voice.playAlong(song, () -> !recorder(song).getWavFileList().isEmpty());
        File[] recorded = new File[1];
        // The assignment inside the lambda keeps the file found on the poll that succeeded.
        waitUntil(() -> (recorded[0] = uploaded(firstId)) != null);
        byte[] wav = Files.readAllBytes(recorded[0].toPath());
        // A WAV file starts with the ASCII tag RIFF, and the PCM header is 44 bytes, so the length
        // check requires more than 1000 bytes of audio after it.
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(wav.length > 44 + 1000);
    }

    /** The recording in the answer folder once the stand-in holds the same bytes under an id from firstId on. */
    private static File uploaded(long firstId) {
        // listFiles returns null while the answer folder does not exist, which the loop condition
        // treats as nothing found yet.
        File[] files = new File(FileManager.PATH_作答文件).listFiles();
        try {
            for (int i = 0; files != null && i < files.length; i++) {
                byte[] bytes = Files.readAllBytes(files[i].toPath());
                for (long id = firstId; id < firstId + 20; id++) {
                    // A byte-for-byte match with "<id>.wav" in Store ties the local answer file to
                    // its upload.
                    if (Arrays.equals(bytes, Store.file(id + ".wav"))) {
                        return files[i];
                    }
                }
            }
        } catch (IOException e) {
            // I/O errors fail the test outright instead of looking like "not uploaded yet".
            throw new AssertionError(e);
        }
        // null makes the waitUntil caller poll again.
        return null;
    }

    @Test
    public void songZipIsDownloadedAndUnpackedOnceAndAFailedOneLeavesNothing() {
        List<String> loading = new ArrayList<>();
        String dir = unpacked("s201_whole.zip", loading);
        List<String> names = Arrays.asList(new File(dir).list());
        // File.list gives no guaranteed order, so the names are sorted before comparing.
        names.sort(null);
        assertEquals(Arrays.asList("1.musicxml", "Sheet.pdf.cdata", "bnd000.mp3", "page_1.png", "page_2.png",
                "pnol00.mp3", "pnor00.mp3"), names);
        assertEquals(Arrays.asList("show", "dismiss"), loading);
        // the second time it is the same folder at once, with no loading shown
        assertEquals(dir, unpacked("s201_whole.zip", loading));
        // Still two entries after the second call, so the cached path called neither showLoading
        // nor dismissLoading.
        assertEquals(2, loading.size());

        assertEquals("failed: 资源下载失败，请重试", unpacked("none.zip", loading));
        // The parent of the song folder holds only that folder, so the failed download left no
        // other file or folder beside it.
        assertEquals(1, new File(dir).getParentFile().list().length);
    }

    /** A song folder as the clause screens read it: note.xml, two pages, a musicxml, two mp3s. */
    private static String clauseFolder() throws IOException {
        File dir = Files.createTempDirectory("clause").toFile();
        // Events are listed out of time order. Elements 0 and 1 lie on page 0, with events at 0
        // and 500, and elements 2 and 3 lie on page 1, with events at 1000 and 1500; the parse
        // test expects each page's beats back in time order.
        String note = "<score><elements>"
                + "<element id=\"0\" x=\"10\" y=\"20\" w=\"30\" h=\"40\" page=\"0\"/>"
                + "<element id=\"1\" x=\"50\" y=\"20\" w=\"0\" h=\"40\" page=\"0\"/>"
                + "<element id=\"2\" x=\"10\" y=\"20\" w=\"1200\" h=\"40\" page=\"1\"/>"
                + "<element id=\"3\" x=\"50\" y=\"20\" w=\"0\" h=\"40\" page=\"1\"/>"
                + "</elements><events>"
                + "<event elid=\"3\" time=\"1500\"/><event elid=\"1\" time=\"500\"/>"
                + "<event elid=\"0\" time=\"0\"/><event elid=\"2\" time=\"1000\"/>"
                + "</events></score>";
        Files.write(new File(dir, "note.xml").toPath(), note.getBytes(StandardCharsets.UTF_8));
        // The musicxml carries only a 3/4 time signature and tempo 90, which the parse test
        // expects in numberator, denominator and speed.
        Files.write(new File(dir, "a.musicxml").toPath(), ("<score-partwise><part><measure><attributes><time>"
                + "<beats>3</beats><beat-type>4</beat-type></time></attributes><direction><sound tempo=\"90\"/>"
                + "</direction></measure></part></score-partwise>").getBytes(StandardCharsets.UTF_8));
        for (int i = 1; i <= 2; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".png"))) {
                // Page i is 100·i by 50·i pixels, so page 2 is the 200 by 100 size the parse test
                // checks.
                Bitmap.createBitmap(100 * i, 50 * i, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The audio files hold one byte each; the tests read only the player types derived from
        // these files.
        Files.write(new File(dir, "song_pnor00.mp3").toPath(), new byte[1]);
        Files.write(new File(dir, "bnd000.mp3").toPath(), new byte[1]);
        return dir.getAbsolutePath();
    }

    @Test
    public void noteXmlIsReadIntoPagesOfTimedNotes() throws Exception {
        XmlDateMine song = XmlDateMine.parseFromXml(clauseFolder());
        assertEquals(90, song.speed);
        assertEquals(3, song.numberator);
        assertEquals(4, song.denominator);
        assertEquals(2, song.pageBeans.size());
        assertTrue(song.pageBeans.get(1).pagePath.endsWith("/2.png"));
        assertEquals(200, song.pageBeans.get(1).w);
        assertEquals(100, song.pageBeans.get(1).h);
        List<BeatBean> first = song.pageBeans.get(0).beatBeans;
        List<BeatBean> second = song.pageBeans.get(1).beatBeans;
        assertEquals(0, first.get(0).time);
        assertEquals(500, first.get(1).time);
        assertEquals(30, first.get(1).w, 0);
        assertEquals(446, second.get(1).w, 0);
        // Page 1's start and end equal the times of its first and last events, 1000 and 1500.
        assertEquals(1000, song.pageBeans.get(1).start);
        assertEquals(1500, song.pageBeans.get(1).end);
        assertEquals("乐团", song.fileInfos.get(0).playerType);
        assertEquals("钢琴右手", song.fileInfos.get(1).playerType);
    }

    @Test
    public void setDurAnswersWhetherTheTimeFallsOnItsPage() throws Exception {
        String dir = unpacked("s101_whole.zip", new ArrayList<>());
        // Gives the backing track a 4000 ms duration through the MediaMetadataRetriever shadow,
        // for prepareData to read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(dir + "/bnd000.mp3"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        MusicDatabean whole = new MusicDatabean();
        whole.prepareData(dir);
        SheetPlayFragment one = SheetPlayFragment.newInstance(whole.pages.get(0), whole.xmlDataBean.precountBeans, 0, 0);
        SheetPlayFragment two = SheetPlayFragment.newInstance(whole.pages.get(1), whole.xmlDataBean.precountBeans, 0, 0);
        // The expected values split time at 2000: 1999 belongs to page one only, 2000 and 3999 to
        // page two only, and 4000 to neither.
        assertArrayEquals(new boolean[]{true, false, true, false, true, false},
                new boolean[]{one.setDur(1999), two.setDur(1999), two.setDur(2000), one.setDur(2000), two.setDur(3999), two.setDur(4000)});
        // A negative time falls on no page.
        assertFalse(one.setDur(-1));

        XmlDateMine clause = XmlDateMine.parseFromXml(clauseFolder());
        SheetPlayFragment2 first = SheetPlayFragment2.newInstance(clause.pageBeans.get(0), 0, 0);
        SheetPlayFragment2 second = SheetPlayFragment2.newInstance(clause.pageBeans.get(1), 0, 0);
        // Clause pages split at 1000; the second page still answers true at 1999, although its
        // last event is at 1500, and false at 2000.
        assertArrayEquals(new boolean[]{true, false, true, false, true, false},
                new boolean[]{first.setDur(999), second.setDur(999), second.setDur(1000), first.setDur(1000), second.setDur(1999), second.setDur(2000)});
    }
}
