/*
 * Wraps a native COM property-store interface pointer so that Java code can set and read numeric
 * and string properties by name. Names and string values are Unicode strings given as short
 * arrays, numeric outputs come back in one-element int arrays, and string outputs come back as
 * native addresses. Factories return null for a zero pointer or a null IUnknown. Each method packs
 * its arguments into Variants, calls vtblCall once with ISpProperties.IID, writes any by-reference
 * values back into the caller's arrays and releases the Variants last.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpProperties;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpPropertiesJCW extends IUnknownJCW implements ISpProperties,IUnknown
{
   /**
    * Returns null for a zero pointer instead of building a wrapper, so callers must check the
    * result.
    */
   public static ISpProperties getISpPropertiesFromComPtr(int ptr, boolean addRefPtr) throws ComJniException
   { 
      return (ptr==0?null:new ISpPropertiesJCW(ptr,addRefPtr));
   }
   public static ISpProperties getISpPropertiesFromComPtr(int ptr) throws ComJniException
   { 
      return (ptr==0?null:new ISpPropertiesJCW(ptr));
   }
   public static ISpProperties getISpPropertiesFromUnknown(IUnknown unknown) throws ComJniException 
   {
      return (unknown==null?null:new ISpPropertiesJCW(unknown));
   }
   public static ISpProperties convertComPtrToISpProperties(int comPtr, boolean alreadyAddRefed) throws ComJniException
   {
     return (comPtr==0?null:new ISpPropertiesJCW(comPtr,true,alreadyAddRefed));
   }
   protected ISpPropertiesJCW(int comPtr, boolean addRefPtr) throws ComJniException {
      super(comPtr,addRefPtr);
   }
   protected ISpPropertiesJCW(int comPtr) throws ComJniException {
      super(comPtr,ISpProperties.IID);
   }
   protected ISpPropertiesJCW(int comPtr, Guid mark) throws ComJniException
   {
      super(comPtr,mark);
   }
   protected ISpPropertiesJCW(IUnknown unknown) throws ComJniException
   {
      super(unknown,ISpProperties.IID);
   }
   protected ISpPropertiesJCW(IUnknown unknown, Guid mark) throws ComJniException
   {
      super(unknown,mark);
   }
   /**
    * addRefPtr only picks this overload; alreadyAddRefed alone reaches the base class with the
    * interface IID.
    */
   protected ISpPropertiesJCW(int comPtr, boolean addRefPtr, boolean alreadyAddRefed) throws ComJniException
   {
      super(comPtr,ISpProperties.IID,alreadyAddRefed);
   }
   protected ISpPropertiesJCW(int comPtr, Guid mark, boolean alreadyAddRefed) throws ComJniException
   {
       super(comPtr,mark,alreadyAddRefed);
   }     
   /**
    * @param name Input Unicode String
    * @param value Input integer
    **/
   public void setPropertyNum(short[] name, int value) throws ComJniException
   {
      Variant[] variants = new Variant[2];
      // A name of exactly one element is sent as one by-reference value; otherwise the whole array
      // is wrapped C-style, so a 6-element name travels as a 6-element buffer.
      if (name==null || name.length!=1) variants[0] = Variant.wrapCStyleArray(name,(short)18);
      else variants[0] = new Variant(name[0],(short)18,true);
      variants[1] = new Variant(value,(short)3,false);
      vtblCall(12,variants,ISpProperties.IID);
      // Although name is documented as input, its values are copied back after the call, so the
      // caller's array may be overwritten with whatever the native side left there.
      if (name !=null && name.length==1) name[0] = variants[0].getShort();
      else variants[0].getCStyleArrayValues(name);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param name Input Unicode String
    * @param value Wrapper output integer
    **/
   public void getPropertyNum(short[] name, int[] value) throws ComJniException
   {
      Variant[] variants = new Variant[2];
      if (name==null || name.length!=1) variants[0] = Variant.wrapCStyleArray(name,(short)18);
      else variants[0] = new Variant(name[0],(short)18,true);
      // value follows the same length rule: a one-element array becomes an int passed by
      // reference, which is how the property number reaches value[0].
      if (value==null || value.length!=1) variants[1] = Variant.wrapCStyleArray(value,(short)3);
      else variants[1] = new Variant(value[0],(short)3,true);
      vtblCall(16,variants,ISpProperties.IID);
      if (name !=null && name.length==1) name[0] = variants[0].getShort();
      else variants[0].getCStyleArrayValues(name);
      // For value of length 1, getInt reads the number the call wrote; a value of length 3 instead
      // has all three slots refreshed from the C-style buffer.
      if (value !=null && value.length==1) value[0] = variants[1].getInt();
      else variants[1].getCStyleArrayValues(value);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param name Input Unicode String
    * @param value Input Unicode String
    **/
   public void setPropertyString(short[] name, short[] value) throws ComJniException
   {
      Variant[] variants = new Variant[2];
      if (name==null || name.length!=1) variants[0] = Variant.wrapCStyleArray(name,(short)18);
      else variants[0] = new Variant(name[0],(short)18,true);
      // Both arguments are in/out at this layer: each array is sent by the length rule and later
      // refreshed the same way.
      if (value==null || value.length!=1) variants[1] = Variant.wrapCStyleArray(value,(short)18);
      else variants[1] = new Variant(value[0],(short)18,true);
      vtblCall(20,variants,ISpProperties.IID);
      if (name !=null && name.length==1) name[0] = variants[0].getShort();
      else variants[0].getCStyleArrayValues(name);
      if (value !=null && value.length==1) value[0] = variants[1].getShort();
      else variants[1].getCStyleArrayValues(value);
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
   /**
    * @param name Input Unicode String
    * @param value Wrapper output pointer pointer
    **/
   public void getPropertyString(short[] name, NativeMemory value) throws ComJniException
   {
      Variant[] variants = new Variant[2];
      if (name==null || name.length!=1) variants[0] = Variant.wrapCStyleArray(name,(short)18);
      else variants[0] = new Variant(name[0],(short)18,true);
      // The property string comes back as an address written through this wrapper and copied into
      // value after the call, so the Java side receives a native pointer, not a String.
      variants[1] = Variant.createPPVoidWrapper(value);
      vtblCall(24,variants,ISpProperties.IID);
      if (name !=null && name.length==1) name[0] = variants[0].getShort();
      else variants[0].getCStyleArrayValues(name);
      variants[1].getPPVoidReturnValue(value);
      // Releases only after both copy-backs, since they read from these Variants.
      for (int i=0; i<variants.length; i++) variants[i].release();
   }
}
