/*
 * Reads update settings from an XML string into a VersionInfo. parseVersion walks pull-parser
 * events on a parser made by getParser. A VersionInfo is created only at the review start tag, the
 * three update tags fill it, and the matching review end tag stops the loop. Update tags met
 * before review are skipped because there is no object to fill yet.
 */
package kr.co.mk.mbntv.parser;

import java.io.IOException;
import java.io.StringReader;

import kr.co.mk.mbntv.data.VersionInfo;
import kr.co.mk.mbntv.utils.CommonUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConfigParser {

    private XmlPullParser getParser() throws XmlPullParserException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

        // 벨리데이션 체크는 하지않음.
        factory.setValidating(false);

        // XML 파서 생성
        return factory.newPullParser();
    }

    /**
     * Returns null when no review element appears.
     */
    public VersionInfo parseVersion(String source) throws XmlPullParserException, IOException {

        XmlPullParser xmlParser = getParser();

        xmlParser.setInput(new StringReader(source));

        int eventType = xmlParser.getEventType();

        boolean done = false;
        VersionInfo config = null;

        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                switch (xmlParser.getName()) {
                // nextText reads the element's text and leaves the parser on its end tag, so the
                // next() at the bottom of the loop moves past it. The flag text goes through
                // CommonUtils.parseInt with 0 as the second argument.
                case "udpate_flag_android":
                    if (config != null)
                        config.setUpdateFlag(CommonUtils.parseInt(xmlParser.nextText().trim(), 0));
                    break;
                case "udpate_version_android":
                    if (config != null)
                        config.setUpdateVersion(xmlParser.nextText().trim());
                    break;
                case "udpate_msg_android":
                    if (config != null)
                        config.setUpdateMessage(xmlParser.nextText().trim());
                    break;
                // A second review start tag before the first one closes replaces the object and
                // drops any fields already set.
                case "review":
                    config = new VersionInfo();
                    break;
                }
                break;
            case XmlPullParser.END_TAG:
                if (xmlParser.getName().equals("review")) {
                    if (config == null)
                        CommonUtils.debug("=== Config error");

                    else {
                        CommonUtils.debug("== UpdateFlag : %s", config.getUpdateFlag());
                        CommonUtils.debug("== UpdateVersion : %s", config.getUpdateVersion());
                        CommonUtils.debug("== UpdateMessage : %s", config.getUpdateMessage());
                    }
                    // Stopping here leaves the rest of the document unread, so only the first
                    // review element counts.
                    done = true;
                }
                break;
            }
            eventType = xmlParser.next();
        }
        return config;
    }
}
