/*
 * Holds an engine name and a form name, either empty by default or taken from the first two
 * elements of an Object array. decode builds three labels once, when the class loads. toString
 * uses them out of index order: label 2 leads, label 1 comes before the engine name and label 0
 * before the form name, each name ending its own line.
 */
package com.quabelor.reb.services.deploy.statusupdate;

/**
 * Class responsible for holding Engine and Form Name Description
 *
 */
public class ApplicationStatusUpdateEngineFormData {
  private static final String labels[];

  public static int flag = 0;
  static {
    labels = new String[3];
    labels[0] = decode("");
    labels[2] = decode("");
    labels[1] = decode("");
  }
  private static final int NUM_OF_QUERY_FIELDS = 2;

  public ApplicationStatusUpdateEngineFormData() {
    this.engineName = "";
    this.formName = "";
  }

  public ApplicationStatusUpdateEngineFormData(final Object[] engineData) {

    // If the array is null, has fewer than two elements, or holds a non-String in either slot,
    // that field stays null, and toString then prints it as the text null.
    if (engineData != null && engineData.length >= NUM_OF_QUERY_FIELDS) {
      final Object objEngName = engineData[0];
      final Object objFormName = engineData[1];

      if (objEngName instanceof String)
        this.engineName = (String)objEngName;

      if (objFormName instanceof String)
        this.formName = (String)objFormName;

    }
  }

  public String toString() {
    StringBuilder returnStr = new StringBuilder(labels[2]);
    returnStr.append(labels[1] + this.engineName + "\n");
    returnStr.append(labels[0] + this.formName + "\n");
    return returnStr.toString();
  }

  public String getEngineName() {
    return engineName;
  }

  public String getFormName() {
    return formName;
  }

  // XOR-decodes a label with a rotating five-value key
  private static String decode(final String encoded) {
    char[] data = encoded.toCharArray();
    for (int i = 0; i < data.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 45;
          break;
        case 1:
          key = 25;
          break;
        case 2:
          key = 17;
          break;
        case 3:
          key = 43;
          break;
        default:
          key = 40;
          break;
      }
      data[i] = (char)(data[i] ^ key);
    }
    return new String(data).intern();
  }

  private String engineName;
  private String formName;

}
