package org.elreria.devices.Contactless;

import com.vanstone.Terminal;
import com.vanstone.l2.COMMON_PPSE_STATUS;

import org.elreria.devices.DevicesTestBase;
import org.elreria.devices.SwcfDevicesPool;
import org.elreria.devices.SwcfUtils;

public abstract class ContactlessTestBase extends DevicesTestBase {
    static final String FCI = "6F10840E325041592E5359532E4444463031";

    /** The XML the native core hands over: an element holding one element for each tag and value. */
    static String element(String name, String... tagsAndValues) {
        StringBuilder xml = new StringBuilder("<" + name + ">");
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            xml.append('<').append(tagsAndValues[i]).append('>').append(tagsAndValues[i + 1])
                    .append("</").append(tagsAndValues[i]).append('>');
        }
        return xml.append("</").append(name).append('>').toString();
    }

    static String xml(String... tagsAndValues) {
        return element("Data", tagsAndValues);
    }

    static String hex(byte[] bytes, int length) {
        return SwcfUtils.byteArrayToHexString(bytes, length);
    }

    /** A card in the field answers SELECT PPSE; the answer comes back as the PPSE XML. */
    static String ppseXml() {
        Terminal.ppse = new COMMON_PPSE_STATUS();
        Terminal.ppse.SW[0] = (byte) 0x90;
        Terminal.ppse.FCITemplateLen = FCI.length() / 2;
        SwcfUtils.setHexStrToByteArrayField(FCI, Terminal.ppse.FCITemplate);
        return SwcfDevicesPool.getCtlsCommon().selectPPSE();
    }

    /** The PPSE that reached the kernel last. */
    static String selectedFci() {
        COMMON_PPSE_STATUS selected = (COMMON_PPSE_STATUS) Terminal.kept.get(COMMON_PPSE_STATUS.class);
        return hex(selected.FCITemplate, selected.FCITemplateLen);
    }

    static String ctlsData(int path, int cvm, int needOnline) {
        return "<CtlsData><path>" + path + "</path><cvm>" + cvm + "</cvm><needOnline>" + needOnline
                + "</needOnline></CtlsData>";
    }

    static void decide(int path, int cvm, int needOnline) {
        Terminal.path = path;
        Terminal.cvm = cvm;
        Terminal.needOnline = needOnline;
    }
}
