/*
 * Runs GamePlayDriver end to end through ToolRunner on local files and compares each reducer's
 * part file with expected tab-separated lines. Each expected line holds a location id, name, city,
 * country, game, a period letter (d, h, m or y), the period key and a count. The second test
 * writes its own input as Thrift-serialized Data records, one per file, with file names such as
 * edge_gameplay_, name_time_ and location_time_. The output directory must always be the last
 * argument, because runJob returns it.
 */
package com.zaldevel;

import static org.junit.Assert.assertEquals;

import com.zaldevel.schema.Data;
import com.zaldevel.schema.DataUnit;
import com.zaldevel.schema.Game;
import com.zaldevel.schema.GamePlayEdge;
import com.zaldevel.schema.Location;
import com.zaldevel.schema.LocationID;
import com.zaldevel.schema.LocationProperty;
import com.zaldevel.schema.LocationPropertyValue;
import com.zaldevel.schema.Pedigree;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.apache.thrift.TSerializer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GamePlayDriverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ToolRunner strips generic options such as -D before passing the rest to the driver; the
     * assertion requires exit code 0.
     */
    private String runJob(String... args) throws Exception {
        assertEquals(0, ToolRunner.run(new Configuration(), new GamePlayDriver(), args));
        return args[args.length - 1];
    }

    private static String read(String dir, String part) throws Exception {
        return new String(Files.readAllBytes(new File(dir, part).toPath()), StandardCharsets.UTF_8);
    }

    // Ids 1, 13 and 1000 go to reducer 0, 0 and 1; their records hold bytes 0x0D and 0xE8.
    @Test
    public void countsSampleInputPerLocationOnOneReducer() throws Exception {
        // Setting two reducers yields part-r-00000 and part-r-00001, so this test shows which
        // reducer each location lands on.
        String out = runJob("-D", "mapreduce.job.reduces=2", "sample/input", tmp.getRoot() + "/out");
        // Counts are per period: for id 1, one play at hour 23 on 2025-12-31 and two at hour 00 on
        // 2026-01-01 give year counts 1 and 2. Lines for id 1 come before id 13 because the tab
        // after 1 sorts below the 3 of 13.
        assertEquals(
                "1\tArcade One\tBoston\tUnited States\tTetris\td\t2025-12-31\t1\n"
                + "1\tArcade One\tBoston\tUnited States\tTetris\td\t2026-01-01\t2\n"
                + "1\tArcade One\tBoston\tUnited States\tTetris\th\t2025-12-31 23\t1\n"
                + "1\tArcade One\tBoston\tUnited States\tTetris\th\t2026-01-01 00\t2\n"
                + "1\tArcade One\tBoston\tUnited States\tTetris\tm\t2025-12\t1\n"
                + "1\tArcade One\tBoston\tUnited States\tTetris\tm\t2026-01\t2\n"
                + "1\tArcade One\tBoston\tUnited States\tTetris\ty\t2025\t1\n"
                + "1\tArcade One\tBoston\tUnited States\tTetris\ty\t2026\t2\n"
                + "13\tPixel Hall\tLyon\tFrance\tPac-Man\td\t2026-01-01\t1\n"
                + "13\tPixel Hall\tLyon\tFrance\tPac-Man\th\t2026-01-01 10\t1\n"
                + "13\tPixel Hall\tLyon\tFrance\tPac-Man\tm\t2026-01\t1\n"
                + "13\tPixel Hall\tLyon\tFrance\tPac-Man\ty\t2026\t1\n",
                read(out, "part-r-00000"));
        assertEquals(
                "1000\tGame Den\tOsaka\tJapan\tPac-Man\td\t2026-02-03\t1\n"
                + "1000\tGame Den\tOsaka\tJapan\tPac-Man\th\t2026-02-03 04\t1\n"
                + "1000\tGame Den\tOsaka\tJapan\tPac-Man\tm\t2026-02\t1\n"
                + "1000\tGame Den\tOsaka\tJapan\tPac-Man\ty\t2026\t1\n",
                read(out, "part-r-00001"));
    }

    // Only the first record counts: the others are in a file without edge_gameplay in its name,
    // have a bad timestamp, or belong to a location with no details (6) or no name (7). The input
    // folder's name holds a space.
    @Test
    public void dropsRecordsItCannotKeyAndCountsTheRest() throws Exception {
        // The space in the folder name checks that the input path reaches the job intact.
        String in = tmp.newFolder("my in").getPath();
        write(in, "edge_gameplay_ok", play(5, "2026-03-04 05:06:07"));
        // This is a valid play for location 5, but it is not counted because its file name lacks
        // edge_gameplay.
        write(in, "other_5", play(5, "2026-03-04 05:06:07"));
        // A slash-separated date cannot be turned into the d, h, m and y keys, so the record is
        // dropped.
        write(in, "edge_gameplay_badtime", play(5, "2026/03/04 05:06:07"));
        write(in, "edge_gameplay_nodetails", play(6, "2026-03-04 05:06:07"));
        write(in, "edge_gameplay_noname", play(7, "2026-03-04 05:06:07"));
        // Location 5 gets both a name file and a location file; location 6 gets only a name and
        // location 7 only a city and country.
        write(in, "name_time_5", property(5, LocationPropertyValue.location_name("Corner Shop")));
        write(in, "location_time_5", property(5, LocationPropertyValue.location(new Location("Leeds", "UK"))));
        write(in, "name_time_6", property(6, LocationPropertyValue.location_name("No Details")));
        write(in, "location_time_7", property(7, LocationPropertyValue.location(new Location("Rome", "Italy"))));
        // No reducer count is set, and only part-r-00000 is read, which must hold all four lines.
        String out = runJob(in, tmp.getRoot() + "/out");
        assertEquals(
                "5\tCorner Shop\tLeeds\tUK\tTetris\td\t2026-03-04\t1\n"
                + "5\tCorner Shop\tLeeds\tUK\tTetris\th\t2026-03-04 05\t1\n"
                + "5\tCorner Shop\tLeeds\tUK\tTetris\tm\t2026-03\t1\n"
                + "5\tCorner Shop\tLeeds\tUK\tTetris\ty\t2026\t1\n",
                read(out, "part-r-00000"));
    }

    /**
     * Every play uses the game Tetris; the pedigree timestamp is the one split into the period
     * keys.
     */
    private static Data play(long id, String timestamp) {
        return new Data(new Pedigree(timestamp),
                DataUnit.game_play(new GamePlayEdge(new LocationID(id), new Game("Tetris"))));
    }

    /**
     * Properties use a fixed pedigree timestamp, which never appears in the expected output.
     */
    private static Data property(long id, LocationPropertyValue value) {
        return new Data(new Pedigree("2026-01-01 00:00:00"),
                DataUnit.location_property(new LocationProperty(new LocationID(id), value)));
    }

    /**
     * Each Data record is written as the whole content of its own file.
     */
    private static void write(String dir, String name, Data data) throws Exception {
        Files.write(new File(dir, name).toPath(), new TSerializer().serialize(data));
    }
}
