/*
 * Keeps a one-byte save buffer in the record store "ra2_v1". The constructor loads it, creating
 * record 1 with a zero byte when the store is empty and setting isNew. getByte and setByte read
 * and write the buffer, and save writes it back to record 1.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SaveData
{
  /**
   * The first record added to an empty store gets ID 1, which is the record load creates.
   */
  private int recordId = 1;
  public boolean isNew = false;
  
  private byte[] data = new byte[1];
  
  public SaveData()
  {
    load();
  }
  
  public void save()
  {
    System.out.println("RMS ---- SaveFile ");
    RecordStore recordstore = null;
    try
    {
      recordstore = RecordStore.openRecordStore("ra2_v1", true);
    }
    catch(Exception e){}
    if (recordstore == null)
    {
      System.out.println("RMS ---- SaveFile error 1:openRecordStore");
      return;
    }
    try
    {
      // Write errors are ignored, and the store is still closed afterwards.
      recordstore.setRecord(recordId, data, 0, data.length);
    }
    catch(Exception e){}
    try
    {
      if (recordstore != null) {
        recordstore.closeRecordStore();
      }
    }
    catch(Exception e){}
    recordstore = null;
  }
  
  private void load()
  {
    RecordStore recordstore = null;
    try
    {
      recordstore = RecordStore.openRecordStore("ra2_v1", true);
    }
    catch(Exception e){}
    if (recordstore == null) {
      return;
    }
    try
    {
      if (recordstore.getNumRecords() == 0)
      {
        isNew = true;
        data = null;
        data = new byte[1];
        recordstore.addRecord(data, 0, 1);
      }
      else
      {
        data = null;
        data = recordstore.getRecord(recordId);
        isNew = false;
      }
    }
    catch(Exception e){}
    try
    {
      if (recordstore != null) {
        recordstore.closeRecordStore();
      }
    }
    catch(Exception e){}
    recordstore = null;
  }
  
  public int unsigned16(int n)
  {
    return n & 0xFFFF;
  }
  
  /**
   * Offsets wrap to 16 bits, so -1 becomes 65535; out-of-range reads return 0.
   */
  public byte getByte(int off)
  {
    off = unsigned16(off);
    if (off < data.length) {
      return data[off];
    }
    return 0;
  }
  
  public void setByte(byte b, int off)
  {
    off = unsigned16(off);
    // Only offset 0 is written; other offsets are ignored.
    if (off < 1) {
      data[off] = b;
    }
  }
}
