/*
 * Presents each input file as a single record whose key is NullWritable and whose value is the
 * file's bytes. Because isSplitable returns false, each split covers a whole file. The reader can
 * then read split.getLength() bytes from offset zero. The reader gives one record per split and
 * then reports the end.
 */
package com.zaldevel;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Gives each file as one record: the key is NullWritable and the value the file's whole
 * contents. Files are never split.
 */
public class WholeFileInputFormat extends FileInputFormat<NullWritable, BytesWritable> {

    @Override
    protected boolean isSplitable(JobContext context, Path filename) {
        return false;
    }

    @Override
    public RecordReader<NullWritable, BytesWritable> createRecordReader(InputSplit split,
            TaskAttemptContext context) {
        return new WholeFileRecordReader();
    }

    /**
     * Holds the split and context from initialize, which must run before nextKeyValue uses them.
     * It also remembers whether its one record has been read.
     */
    static class WholeFileRecordReader extends RecordReader<NullWritable, BytesWritable> {

        private FileSplit split;
        private TaskAttemptContext context;
        private BytesWritable value;
        private boolean processed = false;

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) {
            this.split = (FileSplit) split;
            this.context = context;
        }

        @Override
        public boolean nextKeyValue() throws IOException {
            // A second call returns false, which ends the loop over this split after exactly one
            // record.
            if (processed) {
                return false;
            }
            Path file = split.getPath();
            // The array is sized to the split length, which is the file length because splitting
            // is off; an empty file gives a zero-length value.
            byte[] contents = new byte[(int) split.getLength()];
            try (FSDataInputStream in = file.getFileSystem(context.getConfiguration()).open(file)) {
                // readFully reads from position 0 until the array is full, so the value holds all
                // of the file's bytes; the try block closes the stream.
                in.readFully(0, contents);
            }
            value = new BytesWritable(contents);
            processed = true;
            return true;
        }

        @Override
        public NullWritable getCurrentKey() {
            return NullWritable.get();
        }

        @Override
        public BytesWritable getCurrentValue() {
            return value;
        }

        @Override
        public float getProgress() {
            // Progress jumps from 0 to 1 because the only record is read in a single step.
            return processed ? 1.0f : 0.0f;
        }

        @Override
        public void close() {
        }
    }
}
