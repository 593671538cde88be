/*
 * Turns each gameplay file, read whole and Thrift-deserialized into one Data record, into four
 * counts of one, keyed by location, game and the record's hour, day, month and year. setup first
 * fills the static locMap from the cached lookup files, and getkey uses it to put name, city and
 * country into every key. Files without the gameplay marker in their name yield no output. A
 * failure while decoding a record or building its keys is logged and that record is dropped.
 */
package com.zaldevel;

import com.google.common.base.Joiner;
import com.zaldevel.schema.Data;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.log4j.Logger;
import org.apache.thrift.TDeserializer;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class GamePlayMapper  extends Mapper<NullWritable, BytesWritable, Text, IntWritable> {
	
	  private Logger logger =  Logger.getLogger(GamePlayMapper.class);
	  private Joiner joiner ;	  
	  /**
	   * Static, so every GamePlayMapper in one JVM shares it and each setup writes into it again;
	   * entries are keyed by location id, and a later name file with the same id replaces the
	   * entry.
	   */
	  private static Map<Long, LocationInfo> locMap= new HashMap<Long, LocationInfo>();
	  /**
	   * Every emitted value is this 1; the reducer sums them into record counts.
	   */
	  private static final IntWritable one = new IntWritable(1);
	  protected TDeserializer des = new TDeserializer();
	  
	  /**
	   * Bucket patterns for getkey; the type letter h, d, m or y written beside the formatted time
	   * tells the buckets apart in the key.
	   */
	  private static final DateTimeFormatter FORMAT_HOUR = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd HH").toFormatter();
	private static final DateTimeFormatter FORMAT_DAY = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd").toFormatter();
	private static final DateTimeFormatter FORMAT_MONTH = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM").toFormatter();
	private static final DateTimeFormatter FORMAT_YEAR = new DateTimeFormatterBuilder()
			.appendPattern("yyyy").toFormatter();
	
	
	private static final String GAMEPLAY_FILE = "edge_gameplay";
	private static final String LOCATION_ID_FILE = "name_time";
	private static final String LOCATION_INFO_FILE = "location_time";
	
	
	  // Location names are loaded first; the details pass fills in city and country on those entries.
	  @Override
	  protected void setup(Context context) throws IOException, InterruptedException {
		  Path[] localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
		    for(Path p: localFiles) {
		      // Matching is by substring of the local file name, so a name containing both markers
		      // is loaded in both passes.
		      if(p.getName().toString().trim().contains(LOCATION_ID_FILE)) {
		        loadLocationId(p, context);
		      }
		    }
		    for(Path p: localFiles) {
			      if(p.getName().toString().trim().contains(LOCATION_INFO_FILE)) {
			        loadLocationDetails(p, context);
			      }
			}
		    
		    joiner = Joiner.on("\t");
		    
	  };
	  
	  @Override
	  protected void map(NullWritable key, BytesWritable value, Context context)
	      throws IOException, InterruptedException {
	    FileSplit fileSplit = (FileSplit) context.getInputSplit();
	    String filename = fileSplit.getPath().getName();
	    byte[] val = value.getBytes();
	    try {
			if (filename.contains(GAMEPLAY_FILE)) {
				Data otherData = new Data();
				des.deserialize(otherData, val);
				// All four getkey calls make the same lookups, so a missing location fails on the
				// first call and none of the four keys is written.
				context.write(getkey(otherData, 'd', FORMAT_DAY), one);
			    context.write(getkey(otherData, 'm', FORMAT_MONTH), one);
			    context.write(getkey(otherData, 'y', FORMAT_YEAR), one);
			    context.write(getkey(otherData, 'h', FORMAT_HOUR), one);
				
			}
		} catch (Exception e) {
			logger.error(e);
		}

	  }
	  
	  /**
	   * Builds a tab-joined key of location id, name, city, country, game name, type letter and
	   * formatted time, e.g. 7, Park, Oslo, NO, Chess, m, then the yyyy-MM text. The id must stay
	   * first because GamePlayPartitioner parses field 0.
	   */
	  private Text getkey (Data data, char keyTYPE, DateTimeFormatter formatter ) {
		  long location_id = data.getDataunit().getGame_play().getLocation().getLocation_id();
		  String gameName = data.getDataunit().getGame_play().getGame().getName();
		  Timestamp recordTime = Timestamp.valueOf(data.getPedigree().getTimestamp());
		  // An id with no locMap entry makes locInfo null and throws below; Guava's Joiner also
		  // throws on a null city or country left unset when no detail file matched. map catches
		  // both.
		  LocationInfo locInfo = locMap.get(location_id);
		  String location_name = locInfo.getName();
		  String city = locInfo.getCity();
		  String country = locInfo.getCountry();
		  return new Text( joiner.join(location_id, location_name, city, country, gameName, keyTYPE, formatter.print(recordTime.getTime())));
	  }
	  
	  /**
	   * Keeps the low 8 bits of each char: 'A' (65) stays 65, while a char of value 321 also
	   * becomes 65 because 321 - 256 = 65.
	   */
	  public static byte[] toBytes(char[] chars) {
		    byte[] bytes = new byte[chars.length];
		    for (int i = 0; i < bytes.length; i++) {
		       bytes[i] = (byte) chars[i];
		    }
		    return bytes;
		}
	  
	  /**
	   * The whole file is read as one Data record, its bytes as they are. On failure only a log
	   * entry is made, and the id stays out of locMap.
	   */
	  private void loadLocationId(Path filePath, Context context) throws IOException {
			InputStream in = null;
				try {
					in = new FileInputStream(filePath.toUri().getPath());
					byte[] val = in.readAllBytes();
					Data otherData = new Data();
					des.deserialize(otherData, val);
					LocationInfo locationInfo = new LocationInfo();
					locationInfo.setName(otherData.getDataunit().getLocation_property().getProperty().getLocation_name());
					locMap.put(otherData.getDataunit().getLocation_property().getId().getLocation_id(), locationInfo);
				} catch (Exception e) {
					logger.error(e);
				} finally {
					if ( in != null ) {
						in.close();
					}
				}
				
	}
	  
	  /**
	   * Must run after all name files are loaded, since it only adds city and country to an
	   * existing entry; a missing id makes locinfo null, so the exception is logged and this file
	   * adds nothing.
	   */
	  private void loadLocationDetails(Path filePath, Context context) throws IOException {
		    InputStream in = null;
				try {
					in = new FileInputStream(filePath.toUri().getPath());
					byte[] val = in.readAllBytes();
					Data otherData = new Data();
					des.deserialize(otherData, val);
					long locationid = otherData.getDataunit().getLocation_property().getId().getLocation_id();
					LocationInfo locinfo = locMap.get(locationid);
					locinfo.setCity(otherData.getDataunit().getLocation_property().getProperty().getLocation().getCity());
					locinfo.setCountry(otherData.getDataunit().getLocation_property().getProperty().getLocation().getCountry());
					locMap.put(locationid, locinfo);
				} catch (Exception e) {
					logger.error(e);
				} finally {
					if ( in != null ) {
						in.close();
					}
				}
				
	  }
	
}
