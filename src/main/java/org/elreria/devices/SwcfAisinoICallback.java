/*
 * Joins CommonCB, PayPassCB and MirCB into one type without adding any methods.
 */
package org.elreria.devices;

import com.vanstone.l2.CommonCB;
import com.vanstone.l2.MirCB;
import com.vanstone.l2.PayPassCB;

public interface SwcfAisinoICallback extends CommonCB, PayPassCB, MirCB
{

}
