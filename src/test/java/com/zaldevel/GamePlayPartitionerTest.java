/*
 * Checks that getPartition returns 0 instead of failing when the reducer count is zero.
 */
package com.zaldevel;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.Test;

public class GamePlayPartitionerTest {

    @Test
    public void zeroReducersGivePartitionZero() {
        assertEquals(0, new GamePlayPartitioner().getPartition(new Text("13\tPixel Hall"), new IntWritable(1), 0));
    }
}
