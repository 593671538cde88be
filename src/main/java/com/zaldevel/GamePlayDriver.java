/*
 * Configures and starts one MapReduce job that counts gameplay records by location, game and time
 * bucket, reading directory args[0] and writing to args[1]. main passes the arguments through
 * ToolRunner to run and hands its 0 or 1 result to System.exit. Input files whose names contain
 * the location-name or location-detail markers are put in the distributed cache before submission,
 * so GamePlayMapper.setup can build its location lookup. GamePlayPartitioner then groups keys by
 * location id and GamePlayReducer adds up the counts.
 */
package com.zaldevel;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class GamePlayDriver extends Configured implements Tool{
	private static final String LOCATION_ID_FILE = "name_time";
	private static final String LOCATION_INFO_FILE = "location_time";

	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new Configuration(), new GamePlayDriver(),
                args));
		
	}

	public int run(String[] args) throws Exception {
        Configuration conf = new Configuration();
        conf.set("mapreduce.output.textoutputformat.separator", "\t");
        Job job = Job.getInstance(super.getConf(), "GamePlayDriver");
        job.setJarByClass(GamePlayDriver.class);
        job.setInputFormatClass(WholeFileInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
        
        // The lookup files sit in this same directory and so are job input too; the mapper writes
        // nothing for them because it only handles files whose names contain the gameplay marker.
        FileInputFormat.setInputPaths(job, new Path(args[0]));
        FileOutputFormat.setOutputPath(job, new Path(args[1]));
        
        FileSystem fs = FileSystem.get(conf);
		FileStatus[] locationInfoFiles = fs.globStatus(new Path(args[0] + "/*"+LOCATION_INFO_FILE+"*"));
		for (FileStatus f : locationInfoFiles) {
			DistributedCache.addCacheFile(f.getPath().toUri(),
					job.getConfiguration());
		}
		
		FileStatus[] locationIdFiles = fs.globStatus(new Path(args[0] + "/*"+LOCATION_ID_FILE+"*"));
		for (FileStatus f : locationIdFiles) {
			DistributedCache.addCacheFile(f.getPath().toUri(),
					job.getConfiguration());
		}
        
        job.setMapperClass(GamePlayMapper.class);
        job.setReducerClass(GamePlayReducer.class);
        job.setPartitionerClass(GamePlayPartitioner.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(IntWritable.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(IntWritable.class);

        // waitForCompletion(true) blocks and reports progress; success gives exit code 0 and
        // failure gives 1.
        return job.waitForCompletion(true) ? 0 : 1;
	}

}
