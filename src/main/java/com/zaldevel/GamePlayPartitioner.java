/*
 * Sends all keys of one location to the same reducer, taking the id from the first tab-separated
 * field of the key.
 */
package com.zaldevel;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class GamePlayPartitioner extends Partitioner<Text, IntWritable> {
	
    @Override
    public int getPartition(Text key, IntWritable value, int numReduceTasks) {
        String keystring = key.toString();
        int location_id = Integer.parseInt(keystring.split("\t")[0]);
        if (numReduceTasks == 0) {
            return 0;
        }
        // With id 7 and 3 reducers: (7 + 1) % 3 = 2.
        return (location_id + 1) % numReduceTasks;
    }

}
