/*
 * Marker type for the callback object that validators accept in checkData.
 */
package com.mitebex.apex.component.device.engine.datavalidation;

interface DataSwitch {
}
