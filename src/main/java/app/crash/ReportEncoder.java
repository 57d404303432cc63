/*
 * Encodes a native crash event, the current session log and custom keys into one nested
 * length-delimited message and writes it to a CodedOutputStream. writeReport turns the event's
 * identity, threads, frames, binary images, attributes and device data into ProtoItem nodes,
 * merges custom keys with the event's attributes in sorted order, reads and then deletes the
 * session log, and writes a CrashEvent root. Each ProtoItem writes its tag, its content length and
 * its own fields before its children, and it computes that length by summing its fields and
 * children.
 */
package app.crash;

import logging.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

final class ReportEncoder {
  /**
   * Used when the event carries no identity, so BuildIdentity gets empty process name and version
   * strings.
   */
  private static final ndk.ProcessData DEFAULT_ID = new ndk.ProcessData("", "");
  
  private static final StackFrame[] EMPTY_FRAMES;
  
  private static final BinaryImage[] EMPTY_BINARY_IMAGES;
  
  private static final KeyValue[] EMPTY_KEY_VALUES;
  
  /**
   * Replaces a null children array in ProtoItem's constructor.
   */
  private static final ProtoItem[] EMPTY_ITEMS = new ProtoItem[0];
  
  private static final ThreadInfo[] EMPTY_THREADS = new ThreadInfo[0];
  
  /**
   * Null frames give an empty list; the loop is bounded by the new array's length, so a null input
   * is never indexed.
   */
  private static ItemList toStackFrames(ndk.ThreadData.FrameData[] frames) {
    int i;
    StackFrame[] arrayOfStackFrame;
    if (frames != null) {
      arrayOfStackFrame = new StackFrame[frames.length];
    } else {
      arrayOfStackFrame = EMPTY_FRAMES;
    } 
    for (i = 0; i < arrayOfStackFrame.length; i++)
      arrayOfStackFrame[i] = new StackFrame(frames[i]); 
    return new ItemList((ProtoItem[])arrayOfStackFrame);
  }
  
  /**
   * Expects a non-null array; writeReport always passes one built from the sorted key map.
   */
  private static ItemList toKeyValues(ndk.KeyValueData[] keyValues) {
    KeyValue[] arrayOfKeyValue = new KeyValue[keyValues.length];
    for (int i = 0; i < arrayOfKeyValue.length; i++)
      arrayOfKeyValue[i] = new KeyValue(keyValues[i]); 
    return new ItemList((ProtoItem[])arrayOfKeyValue);
  }
  
  /**
   * Builds the whole message tree first, then serializes it with a single writeTo on the root.
   */
  public static void writeReport(ndk.CrashEventData crashData, LogFileManager logFileManager, Map<String, String> customKeys, CodedOutputStream output) throws IOException {
    int i;
    ndk.ProcessData processData;
    if (crashData.identity != null) {
      processData = crashData.identity;
    } else {
      processData = DEFAULT_ID;
    } 
    BuildIdentity buildIdentity = new BuildIdentity(processData);
    ndk.ThreadData[] threads = crashData.threads;
    ThreadInfo[] arrayOfThreadInfo2 = EMPTY_THREADS;
    ThreadInfo[] arrayOfThreadInfo1 = arrayOfThreadInfo2;
    // As with frames, a null thread array leaves the empty array in place and the loop below runs
    // zero times.
    if (threads != null)
      arrayOfThreadInfo1 = new ThreadInfo[threads.length]; 
    for (i = 0; i < arrayOfThreadInfo1.length; i++) {
      ndk.ThreadData thread = threads[i];
      arrayOfThreadInfo1[i] = new ThreadInfo(thread, toStackFrames(thread.frames));
    } 
    ItemList itemList1 = new ItemList((ProtoItem[])arrayOfThreadInfo1);
    ndk.BinaryImageData[] images = crashData.binaryImages;
    BinaryImage[] arrayOfBinaryImage2 = EMPTY_BINARY_IMAGES;
    BinaryImage[] arrayOfBinaryImage1 = arrayOfBinaryImage2;
    // Null images give an empty list in the same way.
    if (images != null)
      arrayOfBinaryImage1 = new BinaryImage[images.length]; 
    for (i = 0; i < arrayOfBinaryImage1.length; i++)
      arrayOfBinaryImage1[i] = new BinaryImage(images[i]); 
    ItemList itemList2 = new ItemList((ProtoItem[])arrayOfBinaryImage1);
    // Children are written in the order threads, build identity, binary images.
    ReportBody reportBody = new ReportBody(buildIdentity, itemList1, itemList2);
    ndk.KeyValueData[] attributes = crashData.customAttributes;
    // Sorted so the custom keys are written in a stable order
    TreeMap<Object, Object> treeMap = new TreeMap<Object, Object>(customKeys);
    if (attributes != null) {
      int length = attributes.length;
      for (i = 0; i < length; i++) {
        ndk.KeyValueData attribute = attributes[i];
        // Native attributes are put after the custom keys, so one with the same key wins; e.g.
        // customKeys {b=1, a=2} plus attribute b=3 gives a=2, b=3 in that order.
        treeMap.put(attribute.key, attribute.value);
      } 
    } 
    // Entries are copied out in the TreeMap's ascending key order, which toKeyValues keeps.
    Map.Entry[] arrayOfEntry = treeMap.entrySet().<Map.Entry>toArray(new Map.Entry[treeMap.size()]);
    ndk.KeyValueData[] keyValues = new ndk.KeyValueData[arrayOfEntry.length];
    for (i = 0; i < keyValues.length; i++)
      keyValues[i] = new ndk.KeyValueData((String)arrayOfEntry[i].getKey(), (String)arrayOfEntry[i].getValue()); 
    ItemList keyValueList = toKeyValues(keyValues);
    ReportEnvelope reportEnvelope = new ReportEnvelope(reportBody, keyValueList);
    ndk.DeviceData deviceData = crashData.deviceData;
    ProtoItem deviceItem;
    if (deviceData == null) {
      // EmptyItem writes nothing, so the device section is simply left out of the output.
      deviceItem = new EmptyItem();
    } else {
      // Battery level is divided by 100, so 85 becomes 0.85; disk and RAM are sent as used
      // amounts, e.g. 64000 total minus 16000 free gives 48000.
      deviceItem = new DeviceInfo(deviceData.batteryLevel / 100.0F, deviceData.batteryVelocity, deviceData.proximityOn, deviceData.orientation, deviceData.totalDiskSpace - deviceData.freeDiskSpace, deviceData.totalRam - deviceData.freeRam);
    } 
    // The log is read before closeLog, because closeLog then deletes it through the current sink.
    ByteString log = logFileManager.getReport();
    if (log == null)
      Logger.getLogger(); 
    logFileManager.closeLog();
    ProtoItem logItem;
    // A null report becomes an EmptyItem, so the log section is omitted rather than written empty.
    if (log != null) {
      logItem = new ExceptionInfo(log);
    } else {
      logItem = new EmptyItem();
    } 
    (new CrashEvent(crashData.timestamp, "ndk-crash", reportEnvelope, deviceItem, logItem)).writeTo(output);
  }
  
  static {
    EMPTY_FRAMES = new StackFrame[0];
    EMPTY_BINARY_IMAGES = new BinaryImage[0];
    EMPTY_KEY_VALUES = new KeyValue[0];
  }
  
  /**
   * A single frame of a thread, written as tag 3 inside the thread's frame list.
   */
  private static final class StackFrame extends ProtoItem {
    private final long pc;
    
    private final String symbol;
    
    private final String file;
    
    private final long offset;
    
    private final int line;
    
    public StackFrame(ndk.ThreadData.FrameData frame) {
      super(3);
      this.pc = frame.pc;
      this.symbol = frame.symbol;
      this.file = frame.file;
      this.offset = frame.offset;
      this.line = frame.line;
    }
    
    @Override
    public final int computeFieldsSize() {
      return CodedOutputStream.computeUInt64Size(1, this.pc) + CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(this.symbol)) + CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8(this.file)) + CodedOutputStream.computeUInt64Size(4, this.offset) + CodedOutputStream.computeUInt32Size(5, this.line);
    }
    
    @Override
    public final void writeFields(CodedOutputStream output) throws IOException {
      output.writeUInt64(1, this.pc);
      output.writeBytes(2, ByteString.copyFromUtf8(this.symbol));
      output.writeBytes(3, ByteString.copyFromUtf8(this.file));
      output.writeUInt64(4, this.offset);
      output.writeUInt32(5, this.line);
    }
  }
  
  /**
   * Takes the thread's frame list as its only child, so the frames are written after the name and
   * importance fields.
   */
  private static final class ThreadInfo extends ProtoItem {
    private final String name;
    
    private final int importance;
    
    public ThreadInfo(ndk.ThreadData thread, ItemList frames) {
      super(1, new ProtoItem[] { (ProtoItem)frames });
      this.name = thread.name;
      this.importance = thread.importance;
    }
    
    @Override
    public final int computeFieldsSize() {
      int i;
      // The name field is skipped for null or empty names; size and write both use hasName so they
      // stay in step.
      if (hasName()) {
        i = CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(this.name));
      } else {
        i = 0;
      } 
      return i + CodedOutputStream.computeUInt32Size(2, this.importance);
    }
    
    @Override
    public final void writeFields(CodedOutputStream output) throws IOException {
      if (hasName())
        output.writeBytes(1, ByteString.copyFromUtf8(this.name)); 
      output.writeUInt32(2, this.importance);
    }
    
    private boolean hasName() {
      return (this.name != null && this.name.length() > 0);
    }
  }
  
  private static final class KeyValue extends ProtoItem {
    private final String key;
    
    private final String value;
    
    public KeyValue(ndk.KeyValueData keyValue) {
      super(2);
      this.key = keyValue.key;
      this.value = keyValue.value;
    }
    
    @Override
    public final int computeFieldsSize() {
      // A null value is encoded as the empty string in both size and write, so the two always
      // agree.
      String str = this.value;
      if (str == null)
        str = ""; 
      return CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(this.key)) + CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(str));
    }
    
    @Override
    public final void writeFields(CodedOutputStream output) throws IOException {
      String str = this.value;
      if (str == null)
        str = ""; 
      output.writeBytes(1, ByteString.copyFromUtf8(this.key));
      output.writeBytes(2, ByteString.copyFromUtf8(str));
    }
  }
  
  /**
   * Has no fields of its own; its content is just the three children.
   */
  private static final class ReportBody extends ProtoItem {
    public ReportBody(ReportEncoder.BuildIdentity buildIdentity, ReportEncoder.ItemList threads, ReportEncoder.ItemList binaryImages) {
      super(1, new ProtoItem[] { (ProtoItem)threads, (ProtoItem)buildIdentity, (ProtoItem)binaryImages });
    }
  }
  
  private static final class BuildIdentity extends ProtoItem {
    private final String processName;
    
    private final String processVersion;
    
    private final long timestamp;
    
    public BuildIdentity(ndk.ProcessData processData) {
      super(3);
      this.processName = processData.processName;
      this.processVersion = processData.processVersion;
      this.timestamp = processData.timestamp;
    }
    
    @Override
    public final int computeFieldsSize() {
      return CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(this.processName)) + CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(this.processVersion)) + CodedOutputStream.computeUInt64Size(3, this.timestamp);
    }
    
    @Override
    public final void writeFields(CodedOutputStream output) throws IOException {
      output.writeBytes(1, ByteString.copyFromUtf8(this.processName));
      output.writeBytes(2, ByteString.copyFromUtf8(this.processVersion));
      output.writeUInt64(3, this.timestamp);
    }
  }
  
  /**
   * Tag 3 container holding the report body followed by the sorted key-value list.
   */
  private static final class ReportEnvelope extends ProtoItem {
    public ReportEnvelope(ReportEncoder.ReportBody reportBody, ReportEncoder.ItemList keyValues) {
      super(3, new ProtoItem[] { (ProtoItem)reportBody, (ProtoItem)keyValues });
    }
  }
  
  private static final class BinaryImage extends ProtoItem {
    private final long baseAddress;
    
    private final long size;
    
    private final String name;
    
    private final String uuid;
    
    public BinaryImage(ndk.BinaryImageData image) {
      super(4);
      this.baseAddress = image.baseAddress;
      this.size = image.size;
      this.name = image.name;
      this.uuid = image.uuid;
    }
    
    @Override
    public final int computeFieldsSize() {
      return CodedOutputStream.computeUInt64Size(1, this.baseAddress) + CodedOutputStream.computeUInt64Size(2, this.size) + CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8(this.name)) + CodedOutputStream.computeBytesSize(4, ByteString.copyFromUtf8(this.uuid));
    }
    
    @Override
    public final void writeFields(CodedOutputStream output) throws IOException {
      output.writeUInt64(1, this.baseAddress);
      output.writeUInt64(2, this.size);
      output.writeBytes(3, ByteString.copyFromUtf8(this.name));
      output.writeBytes(4, ByteString.copyFromUtf8(this.uuid));
    }
  }
  
  /**
   * Carries the session log bytes as its single bytes field.
   */
  private static final class ExceptionInfo extends ProtoItem {
    ByteString report;
    
    public ExceptionInfo(ByteString report) {
      super(6);
      this.report = report;
    }
    
    @Override
    public final int computeFieldsSize() {
      return CodedOutputStream.computeBytesSize(1, this.report);
    }
    
    @Override
    public final void writeFields(CodedOutputStream output) throws IOException {
      output.writeBytes(1, this.report);
    }
  }
  
  private static final class DeviceInfo extends ProtoItem {
    private final float batteryLevel;
    
    private final int batteryVelocity;
    
    private final boolean proximityOn;
    
    private final int orientation;
    
    private final long diskUsed;
    
    private final long ramUsed;
    
    public DeviceInfo(float batteryLevel, int batteryVelocity, boolean proximityOn, int orientation, long diskUsed, long ramUsed) {
      super(5);
      this.batteryLevel = batteryLevel;
      this.batteryVelocity = batteryVelocity;
      this.proximityOn = proximityOn;
      this.orientation = orientation;
      this.diskUsed = diskUsed;
      this.ramUsed = ramUsed;
    }
    
    @Override
    public final int computeFieldsSize() {
      // The size terms follow the write calls one for one, including the float and sint32 calls,
      // so changing either method alone breaks the length prefix.
      return CodedOutputStream.computeFloatSize() + CodedOutputStream.computeSInt32Size(this.batteryVelocity) + CodedOutputStream.computeBoolSize(3) + CodedOutputStream.computeUInt32Size(4, this.orientation) + CodedOutputStream.computeUInt64Size(5, this.diskUsed) + CodedOutputStream.computeUInt64Size(6, this.ramUsed);
    }
    
    @Override
    public final void writeFields(CodedOutputStream output) throws IOException {
      output.writeFloat(this.batteryLevel);
      output.writeSInt32(this.batteryVelocity);
      output.writeBool(3, this.proximityOn);
      output.writeUInt32(4, this.orientation);
      output.writeUInt64(5, this.diskUsed);
      output.writeUInt64(6, this.ramUsed);
    }
  }
  
  /**
   * Root item with tag 10: its timestamp and event name come first, then the envelope, device and
   * log children in the order passed.
   */
  private static final class CrashEvent extends ProtoItem {
    private final long timestamp;
    
    private final String eventName;
    
    public CrashEvent(long timestamp, String eventName, ReportEncoder.ProtoItem... children) {
      super(10, children);
      this.timestamp = timestamp;
      this.eventName = eventName;
    }
    
    @Override
    public final int computeFieldsSize() {
      return CodedOutputStream.computeUInt64Size(1, this.timestamp) + CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(this.eventName));
    }
    
    @Override
    public final void writeFields(CodedOutputStream output) throws IOException {
      output.writeUInt64(1, this.timestamp);
      output.writeBytes(2, ByteString.copyFromUtf8(this.eventName));
    }
  }
  
  /**
   * Overrides both writeTo and getSerializedSize to emit only its items, with no tag or length of
   * its own, so its tag 0 is never written. Each item keeps its own tag, so the list appears in
   * the parent as a repeated field.
   */
  private static final class ItemList extends ProtoItem {
    private final ProtoItem[] items;
    
    public ItemList(ReportEncoder.ProtoItem... items) {
      super(0);
      this.items = items;
    }
    
    @Override
    public final void writeTo(CodedOutputStream output) throws IOException {
      ReportEncoder.ProtoItem[] arrayOfProtoItem = this.items;
      int i = arrayOfProtoItem.length;
      for (int j = 0; j < i; j++)
        arrayOfProtoItem[j].writeTo(output); 
    }
    
    @Override
    public final int getSerializedSize() {
      ReportEncoder.ProtoItem[] arrayOfProtoItem = this.items;
      int j = arrayOfProtoItem.length;
      int k = 0;
      int i = 0;
      while (k < j) {
        i += arrayOfProtoItem[k].getSerializedSize();
        k++;
      } 
      return i;
    }
  }
  
  /**
   * Writes no bytes and reports size 0, so a parent can always pass the same number of children.
   */
  private static final class EmptyItem extends ProtoItem {
    public EmptyItem() {
      super(0);
    }
    
    @Override
    public final void writeTo(CodedOutputStream output) throws IOException {}
    
    @Override
    public final int getSerializedSize() {
      return 0;
    }
  }
  
  // A length-delimited message: tag, content size, own fields, then child items
  private abstract static class ProtoItem {
    private final int tag;
    
    private final ProtoItem[] children;
    
    public ProtoItem(int tag, ProtoItem... children) {
      this.tag = tag;
      // Only an explicit null reaches this; a varargs call with no children already passes an
      // empty array.
      if (children == null)
        children = ReportEncoder.EMPTY_ITEMS; 
      this.children = children;
    }
    
    private int computeContentSize() {
      int i = computeFieldsSize();
      ProtoItem[] arrayOfProtoItem = this.children;
      int k = arrayOfProtoItem.length;
      int j = 0;
      while (j < k) {
        ProtoItem protoItem = arrayOfProtoItem[j];
        i += protoItem.getSerializedSize();
        j++;
      } 
      return i;
    }
    
    /**
     * Total bytes this item occupies in its parent: content plus the varint length prefix plus the
     * tag; e.g. 300 bytes of content need a two-byte varint prefix.
     */
    public int getSerializedSize() {
      int i = computeContentSize();
      return i + CodedOutputStream.computeRawVarint32Size(i) + CodedOutputStream.computeTagSize(this.tag);
    }
    
    public void writeTo(CodedOutputStream output) throws IOException {
      // Wire type 2 marks a length-delimited field, which is why the content size must be written
      // next.
      output.writeTag(this.tag, 2);
      // Sizes are recomputed on every call rather than cached, so each nesting level walks its
      // whole subtree again.
      output.writeRawVarint32(computeContentSize());
      writeFields(output);
      ProtoItem[] arrayOfProtoItem = this.children;
      int j = arrayOfProtoItem.length;
      for (int i = 0; i < j; i++)
        arrayOfProtoItem[i].writeTo(output); 
    }
    
    /**
     * Subclasses with fields override this and writeFields together; the two must describe the
     * same bytes, since writeTo relies on this count for the length prefix.
     */
    public int computeFieldsSize() {
      return 0;
    }
    
    public void writeFields(CodedOutputStream output) throws IOException {}
  }
}
