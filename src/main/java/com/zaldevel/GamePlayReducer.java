/*
 * Adds up the ones that GamePlayMapper emits for each key, giving one total per location, game and
 * time bucket.
 */
package com.zaldevel;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class GamePlayReducer extends Reducer<Text, IntWritable, Text, IntWritable> {
 
    @Override
    protected void reduce(Text key, Iterable<IntWritable> values,
            Context context)
                    throws IOException, InterruptedException {
        int sum = 0;
        for (IntWritable value : values) {
            sum += value.get();
        }
        // One line per key: the key text and its summed count.
        context.write(key, new IntWritable(sum));
    }
}
