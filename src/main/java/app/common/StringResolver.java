/*
 * Looks up display text sent by the server in a fixed table of resource names and turns it into
 * the app's localized string. The table is a static map filled once when the class is loaded, so
 * every static method sees the same entries, and no method here writes to it afterward. Lookups
 * run in one direction: resolveMessage asks getResourceId for a numeric string id, getResourceId
 * asks getResourceName for the resource name, and getResourceName reads the map. Each step falls
 * back quietly on a miss, first to null, then to 0, then to the input text itself.
 */
package app.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates display text sent by the server into the app's string resources. Keys must match the
 * incoming text exactly. Text with no entry, or whose resource can't be found, is returned
 * unchanged by resolveMessage.
 */
public class StringResolver {

    private static StringResolver instance = new StringResolver();

    /**
     * Instances hold no state of their own, and all lookups go through the static methods, so no
     * instance is needed to use them.
     */
    public StringResolver(){}

    // Maps server-side display text to the name of the matching string resource
    private static final Map resourceNames;
    /**
     * Runs once, when the class is initialized, before any static lookup below can execute, so the
     * map is fully populated by the time getResourceName reads it. The map is a raw HashMap, which
     * is why getResourceName casts its result back to String; every value put here is a String
     * literal, so that cast cannot fail.
     */
    static
    {
        // A HashMap keeps no insertion order, and when the same key is put twice the later call
        // replaces the earlier value. Several keys below are put more than once, so for those the
        // last put in this block decides which resource name is returned.
        resourceNames = new HashMap();
        // Matching uses String.equals, so a key only hits when every character, including
        // full-width punctuation and spaces, is identical to the server text.
        resourceNames.put("中文","Language_Chinese");
        resourceNames.put("英文","Language_English");
        resourceNames.put("日文","Language_Japanese");
        resourceNames.put("泰文","Language_Thai");
        resourceNames.put("越南文","Language_Vietnamese");
        resourceNames.put("印尼文","Language_Indonesian");

        resourceNames.put("門號或密碼錯誤","Password_Incorrect");
        // The Java escape \\ puts a single backslash into the key, so the server text must contain
        // exactly one backslash at that point for this entry to match.
        resourceNames.put("證號\\統編輸入錯誤","Password_WrongID");
        resourceNames.put("修改成功","All_ChangedSuccess");
        // The comma in this key is the full-width character, not an ASCII comma. Text that uses an
        // ASCII comma will not match and comes back unchanged from resolveMessage.
        resourceNames.put("加購失敗，無法加購此方案","Purchase_FailedUnable");
        resourceNames.put("購買失敗，主帳餘額不足","Purchase_FailedNoBalance");
        // The ampersand is part of the key itself and needs no escaping in a Java string literal.
        resourceNames.put("4G語音&數據預付卡","CardType_4GVD");
        resourceNames.put("3G語音預付卡","CardType_3GV");
        resourceNames.put("3G語音&數據預付卡","CardType_3GVD");
        resourceNames.put("3G數據預付卡","CardType_3D");
        resourceNames.put("4G數據預付卡","CardType_4GD");
        // Any result text that is not listed here, including a slightly reworded version of these
        // entries, passes through resolveMessage unchanged.
        resourceNames.put("儲值卡儲值成功","Fill_IdealCard");
        resourceNames.put("儲值卡已被使用","Fill_Used");
        resourceNames.put("儲值卡已損毀","Fill_Damaged");
        resourceNames.put("儲值卡已失竊/遺失","Fill_Lost");
        resourceNames.put("儲值卡已不可用","Fill_CannotUsed");
        resourceNames.put("儲值失敗，無法儲值此儲值卡","Fill_Fail");
        resourceNames.put("有效","PurchaseStatus_Active");
        resourceNames.put("延展","PurchaseStatus_Extend");
        resourceNames.put("逾期","PurchaseStatus_Expire");
        resourceNames.put("銷退","PurchaseStatus_Withdraw");
        // Keys mix ASCII and CJK characters. The ASCII parts, such as MMS or HoHo, are compared
        // case-sensitively, so lowercased server text would miss.
        resourceNames.put("MMS優惠","Plan_01");
        resourceNames.put("影像電話優惠","Plan_02");
        resourceNames.put("數據上網優惠","Plan_03");
        resourceNames.put("HoHo簡訊優惠","Plan_04");
        // This key is put again further down, first as Plan_79 and then as Plan_200. Because each
        // put overwrites the last, lookups of this text return Plan_200.
        resourceNames.put("網內語音月卡","Plan_05");
        resourceNames.put("網內語音10日卡","Plan_06");
        resourceNames.put("計日1日型","Plan_07");
        resourceNames.put("計日3日型","Plan_08");
        resourceNames.put("計日5日型","Plan_09");
        resourceNames.put("計日7日型","Plan_10");
        resourceNames.put("計日10日型","Plan_11");
        resourceNames.put("計日15日型","Plan_12");
        resourceNames.put("計日30日型","Plan_13");
        resourceNames.put("暢遊包上網120日","Plan_14");
        resourceNames.put("暢遊包語音120日","Plan_15");
        resourceNames.put("4G計日5日型","Plan_16");
        resourceNames.put("4G計日10日型","Plan_17");
        resourceNames.put("4G計日15日型","Plan_18");
        resourceNames.put("免費語音通話費","Plan_19");
        // Worked example of overwriting: this key is put again later with Plan_187, so
        // getResourceName("計量100MB") returns "Plan_187". The key on the next line, with one more
        // character at the end, is a different string and keeps Plan_20_1.
        resourceNames.put("計量100MB","Plan_20");
        resourceNames.put("計量100MB型","Plan_20_1");
        resourceNames.put("計量1GB","Plan_21");
        resourceNames.put("計量2GB","Plan_22");
        resourceNames.put("購機5GB","Plan_23");
        resourceNames.put("購機12GB","Plan_24");
        resourceNames.put("打卡包20GB","Plan_25");
        resourceNames.put("HoHo免費通信費","Plan_26");
        resourceNames.put("免費國內語音通話費","Plan_27");
        resourceNames.put("免費網內簡訊","Plan_28");
        resourceNames.put("免費國際簡訊","Plan_29");
        resourceNames.put("2G主帳戶通信費","Plan_30");
        resourceNames.put("3G主帳戶通信費","Plan_31");
        resourceNames.put("3G主帳戶數據費用","Plan_32");
        resourceNames.put("4G主帳戶通信費","Plan_33");
        resourceNames.put("4G主帳戶數據費用","Plan_34");
        resourceNames.put("2G優惠語音通話費","Plan_35");
        resourceNames.put("3G優惠語音通話費","Plan_36");
        resourceNames.put("2G優惠簡訊通話費","Plan_37");
        resourceNames.put("3G優惠簡訊通話費","Plan_38");
        resourceNames.put("特殊計日3日型","Plan_39");
        resourceNames.put("特殊計日5日型","Plan_40");
        resourceNames.put("特殊計日7日型","Plan_41");
        resourceNames.put("特殊計日10日型","Plan_42");
        resourceNames.put("特殊計日15日型","Plan_43");
        resourceNames.put("特殊計日30日型","Plan_44");
        resourceNames.put("計量優惠1.2GB","Plan_45");
        resourceNames.put("計量2.2GB加贈1GB","Plan_46");
        resourceNames.put("計量優惠2.2GB加贈1GB","Plan_47");
        resourceNames.put("計量優惠5GB","Plan_48");
        resourceNames.put("數據優惠量","Plan_49");
        resourceNames.put("數據內含量","Plan_50");
        resourceNames.put("超用量降速","Plan_51");
        resourceNames.put("上網優惠量","Plan_52");
        resourceNames.put("上網內含量","Plan_53");
        resourceNames.put("90天計日學生暢遊包","Plan_54");
        // Resource names are used exactly as written, including ones outside the running
        // numbering, because getIdentifier looks them up by that literal name.
        resourceNames.put("90天計日學生暢遊包(企)","Plan_542");
        resourceNames.put("120天計日學生暢遊包","Plan_55");
        resourceNames.put("135天計日學生暢遊包","Plan_56");
        resourceNames.put("150天計日學生暢遊包","Plan_57");
        resourceNames.put("上網計時型","Plan_58");
        resourceNames.put("免費網內語音通話費","Plan_59");
        resourceNames.put("免費網外語音通話費","Plan_60");
        resourceNames.put("免費市話語音通話費","Plan_61");
        resourceNames.put("轉移贈送計日7日","Plan_62");
        resourceNames.put("免費通話費","Plan_63");
        resourceNames.put("移轉贈送計量優惠量","Plan_64");
        resourceNames.put("轉移贈送語音優惠","Plan_65");
        // This key reappears later with Plan_156, which is the value left in the map once the
        // block finishes.
        resourceNames.put("主帳戶","Plan_66");
        resourceNames.put("免費通信費","Plan_67");
        resourceNames.put("免費國際語音通話費","Plan_68");
        resourceNames.put("免費簡訊","Plan_69");
        resourceNames.put("免費網內簡訊","Plan_70");
        resourceNames.put("免費國際簡訊","Plan_71");
        resourceNames.put("免費MMS","Plan_72");
        resourceNames.put("免費網內MMS","Plan_73");
        resourceNames.put("4G計日型","Plan_74");
        resourceNames.put("免費語音通話費","Plan_75");
        resourceNames.put("計量型內含量","Plan_76");
        resourceNames.put("計量型優惠量","Plan_77");
        resourceNames.put("計量型贈送量","Plan_78");
        resourceNames.put("網內語音月卡","Plan_79");
        resourceNames.put("網內語音10日卡","Plan_80");
        resourceNames.put("4G計日型上網內含量","Plan_81");
        resourceNames.put("4G計日型上網優惠量","Plan_82");
        resourceNames.put("返還數據量","Plan_83");
        // The OCSMSPlan_ entries share several keys with the Plan_ entries that follow, for
        // example 學生暢遊包 here and again as Plan_207. Where that happens, the later Plan_ value is
        // the one stored.
        resourceNames.put("學生暢遊包","OCSMSPlan_01");
        resourceNames.put("上網語音月卡999型","OCSMSPlan_02");
        resourceNames.put("購機優惠月卡800型","OCSMSPlan_03");
        resourceNames.put("學生打卡包","OCSMSPlan_04");
        resourceNames.put("計量5GB","OCSMSPlan_05");
        resourceNames.put("計量8GB","OCSMSPlan_06");
        // This text is put three times in total, as OCSMSPlan_07, then OCSMSPlan_17, and finally
        // Plan_119, so lookups return Plan_119.
        resourceNames.put("4G計日15日(FW)","OCSMSPlan_07");
        resourceNames.put("4G計日30日","OCSMSPlan_08");
        resourceNames.put("4G計日30日(FW)","OCSMSPlan_09");
        resourceNames.put("4G計日90日","OCSMSPlan_10");
        resourceNames.put("90日學生暢遊包","OCSMSPlan_11");
        resourceNames.put("120日學生暢遊包","OCSMSPlan_12");
        resourceNames.put("135日學生暢遊包","OCSMSPlan_13");
        resourceNames.put("150日學生暢遊包","OCSMSPlan_14");
        resourceNames.put("計時1小時","OCSMSPlan_15");
        resourceNames.put("計時24小時","OCSMSPlan_16");
        resourceNames.put("4G計日15日(FW)","OCSMSPlan_17");
        resourceNames.put("4G數據月卡499型","OCSMSPlan_18");
        resourceNames.put("4G數據月卡599型","OCSMSPlan_19");
        resourceNames.put("上網語音月卡1050型","OCSMSPlan_20");
        resourceNames.put("上網語音月卡499型","OCSMSPlan_21");
        resourceNames.put("上網語音15日型","OCSMSPlan_22");
        resourceNames.put("4G預付卡300型","Plan_85");
        resourceNames.put("4G計日超用量降速","Plan_86");
        // The parentheses, plus signs and decimal points are literal ASCII characters of the key
        // and must appear in the server text exactly as written.
        resourceNames.put("計量+語音型(2.2GB加贈1GB+100)","Plan_87");
        resourceNames.put("免費語音通話費(所有語音)","Plan_88");
        resourceNames.put("數據補償量","Plan_89");
        resourceNames.put("計時72小時","Plan_90");
        resourceNames.put("計時120小時","Plan_91");
        // This key differs from 計時72小時(3日) further down in both its prefix and its last character,
        // so the two are separate entries that map to different resources.
        resourceNames.put("72小時(3天)","Plan_92");
        resourceNames.put("120小時(5天)","Plan_93");
        resourceNames.put("計時型","Plan_94");
        resourceNames.put("計日型","Plan_95");
        resourceNames.put("計量型","Plan_96");
        resourceNames.put("語音型","Plan_97");
        resourceNames.put("學生方案","Plan_98");
        resourceNames.put("購機方案","Plan_99");
        resourceNames.put("HoHo儲值","Plan_100");
        resourceNames.put("機場儲值","Plan_101");
        resourceNames.put("WiFi計日型","Plan_102");
        resourceNames.put("3GWiFi計日型","Plan_103");
        resourceNames.put("4G計日型(到量停用)","Plan_104");
        resourceNames.put("計日語音整合服務","Plan_105");
        resourceNames.put("計量語音整合服務","Plan_106");
        resourceNames.put("4G一般門號卡","Plan_107");
        resourceNames.put("網內語音卡","Plan_108");
        resourceNames.put("轉移贈送","Plan_109");
        // This key is ASCII only and is matched like the others, with no trimming or case folding.
        resourceNames.put("LegacyOffer","Plan_110");
        resourceNames.put("120日學生暢遊包","Plan_111");
        resourceNames.put("120日學生暢遊包(企)","Plan_112");
        resourceNames.put("135日學生暢遊包","Plan_113");
        resourceNames.put("135日學生暢遊包(企)","Plan_114");
        resourceNames.put("150日學生暢遊包","Plan_115");
        resourceNames.put("180日學生暢遊包(企)","Plan_116");
        resourceNames.put("30日學生暢遊包(企)","Plan_117");
        resourceNames.put("4G計日15日","Plan_118");
        resourceNames.put("4G計日15日(FW)","Plan_119");
        resourceNames.put("4G計日15日服務門號卡","Plan_120");
        resourceNames.put("4G計日30日","Plan_121");
        resourceNames.put("4G計日30日(FW)","Plan_122");
        resourceNames.put("4G計日30日(FW)服務門號卡","Plan_123");
        resourceNames.put("4G計日30日服務門號卡","Plan_124");
        resourceNames.put("4G計日90日","Plan_125");
        resourceNames.put("4G計日90日服務門號卡","Plan_126");
        resourceNames.put("4G數據月卡499型","Plan_127");
        resourceNames.put("4G數據月卡599型","Plan_128");
        resourceNames.put("90日學生暢遊包","Plan_129");
        resourceNames.put("90日學生暢遊包(企)","Plan_130");
        resourceNames.put("HoHo儲值100元","Plan_131");
        resourceNames.put("HoHo儲值200元","Plan_132");
        resourceNames.put("HoHo儲值300元","Plan_133");
        resourceNames.put("HoHo儲值500元","Plan_134");
        resourceNames.put("L內含傳輸量","Plan_135");
        resourceNames.put("L免費國內語音通信費","Plan_136");
        resourceNames.put("L免費國際語音通信費","Plan_137");
        resourceNames.put("L免費國際簡訊","Plan_138");
        resourceNames.put("L免費通信費","Plan_139");
        resourceNames.put("L免費網內MMS","Plan_140");
        resourceNames.put("L免費網內語音通信費","Plan_141");
        resourceNames.put("L免費網內簡訊","Plan_142");
        resourceNames.put("L儲值贈網內通話費","Plan_143");
        resourceNames.put("WiFi計日10日型","Plan_144");
        resourceNames.put("WiFi計日15日型","Plan_145");
        resourceNames.put("WiFi計日30日型","Plan_146");
        resourceNames.put("WiFi計日3日型","Plan_147");
        resourceNames.put("WiFi計日5日型","Plan_148");
        resourceNames.put("WiFi計日7日型","Plan_149");
        resourceNames.put("上網語音15日型","Plan_150");
        resourceNames.put("上網語音月卡1050型","Plan_151");
        resourceNames.put("上網語音月卡499型","Plan_152");
        resourceNames.put("上網語音月卡999型","Plan_153");
        resourceNames.put("世運儲值卡100元","Plan_154");
        resourceNames.put("世運儲值卡200元","Plan_155");
        resourceNames.put("主帳戶","Plan_156");
        resourceNames.put("打卡中量包(企)","Plan_157");
        resourceNames.put("打卡重量包(企)","Plan_158");
        resourceNames.put("打卡輕量包(企)","Plan_159");
        resourceNames.put("免費通信費","Plan_160");
        resourceNames.put("更行動寬頻契約送上網","Plan_161");
        resourceNames.put("更行動寬頻契約送網內語音","Plan_162");
        resourceNames.put("更行動寬頻契約送網內語音100NT","Plan_163");
        resourceNames.put("返還數據量","Plan_164");
        resourceNames.put("計日10日型","Plan_165");
        resourceNames.put("計日15日型","Plan_166");
        resourceNames.put("計日1日型","Plan_167");
        resourceNames.put("計日30日型","Plan_168");
        resourceNames.put("計日3日型","Plan_169");
        resourceNames.put("計日5日型","Plan_170");
        resourceNames.put("計日7日型","Plan_171");
        resourceNames.put("計日型","Plan_172");
        resourceNames.put("計時120小時(5日)","Plan_173");
        resourceNames.put("計時1小時","Plan_174");
        resourceNames.put("計時24小時","Plan_175");
        resourceNames.put("計時72小時(3日)","Plan_176");
        resourceNames.put("計量+語音型(1.2GB+100)","Plan_177");
        resourceNames.put("計量+語音型(1.2GB+50)","Plan_178");
        resourceNames.put("計量+語音型(2.2GB加贈1GB+100)","Plan_179");
        resourceNames.put("計量+語音型(2.2GB加贈1GB+50)","Plan_180");
        resourceNames.put("計量+語音型服務門號卡(1.2GB+100)","Plan_181");
        resourceNames.put("計量+語音型服務門號卡(1.2GB+50)","Plan_182");
        resourceNames.put("計量+語音型服務門號卡(2.2GB加贈1GB+100)","Plan_183");
        resourceNames.put("計量+語音型服務門號卡(2.2GB加贈1GB+50)","Plan_184");
        resourceNames.put("計量1.2GB","Plan_185");
        resourceNames.put("計量1.2GB服務門號卡","Plan_186");
        resourceNames.put("計量100MB","Plan_187");
        resourceNames.put("計量1GB","Plan_188");
        resourceNames.put("計量1GB(效期26小時)","Plan_189");
        resourceNames.put("計量2.2GB加贈1GB","Plan_190");
        resourceNames.put("計量2.2GB加贈1GB服務門號卡","Plan_191");
        resourceNames.put("計量2GB","Plan_192");
        resourceNames.put("計量5GB","Plan_193");
        resourceNames.put("計量5GB加贈2.4GB","Plan_194");
        resourceNames.put("計量5GB服務門號卡","Plan_195");
        resourceNames.put("計量8GB","Plan_196");
        resourceNames.put("計量8GB加贈4.8GB","Plan_197");
        resourceNames.put("計量型","Plan_198");
        resourceNames.put("網內語音10日卡","Plan_199");
        resourceNames.put("網內語音月卡","Plan_200");
        resourceNames.put("語音300型","Plan_201");
        resourceNames.put("數據季卡1499型","Plan_202");
        resourceNames.put("數據營收為180元","Plan_203");
        resourceNames.put("數據營收為300元","Plan_204");
        resourceNames.put("數據雙月卡999型","Plan_205");
        resourceNames.put("學生打卡包","Plan_206");
        resourceNames.put("學生暢遊包","Plan_207");
        resourceNames.put("機場4G計日10日+WiFi","Plan_208");
        resourceNames.put("機場4G計日15日A+WiFi","Plan_209");
        resourceNames.put("機場4G計日30日+WiFi","Plan_210");
        resourceNames.put("機場4G計日5日A+WiFi","Plan_211");
        resourceNames.put("機場4G計日7日+WiFi","Plan_212");
        resourceNames.put("機場計日10日+WiFi","Plan_213");
        resourceNames.put("機場計日15日A+WiFi","Plan_214");
        resourceNames.put("機場計日15日B+WiFi","Plan_215");
        resourceNames.put("機場計日30日+WiFi","Plan_216");
        resourceNames.put("機場計日3日+WiFi","Plan_217");
        resourceNames.put("機場計日5日A+WiFi","Plan_218");
        resourceNames.put("機場計日5日B+WiFi","Plan_219");
        resourceNames.put("機場計日7日+WiFi","Plan_220");
        resourceNames.put("機場儲值1000元","Plan_221");
        resourceNames.put("機場儲值300元","Plan_222");
        resourceNames.put("機場儲值500元","Plan_223");
        resourceNames.put("儲值1000元加贈200元通信費","Plan_224");
        resourceNames.put("儲值1000元加贈330元通信費","Plan_225");
        resourceNames.put("儲值500元加贈100元通信費","Plan_226");
        resourceNames.put("儲值500元加贈150元通信費","Plan_227");
        resourceNames.put("儲值卡1000元","Plan_228");
        resourceNames.put("儲值卡300元","Plan_229");
        resourceNames.put("儲值卡360元","Plan_230");
        resourceNames.put("儲值卡380元","Plan_231");
        resourceNames.put("儲值卡500元","Plan_232");
        resourceNames.put("購機打卡包","Plan_233");
        resourceNames.put("購機暢遊包","Plan_234");
        resourceNames.put("購機優惠12GB型","Plan_235");
        resourceNames.put("購機優惠5GB型","Plan_236");
        resourceNames.put("購機優惠月卡800型","Plan_237");
        resourceNames.put("轉移贈送計日15日(FW)","Plan_238");
        resourceNames.put("轉移贈送計日7日","Plan_239");
        resourceNames.put("轉移贈送計量+語音優惠","Plan_240");
        resourceNames.put("轉移贈送語音優惠","Plan_241");
        resourceNames.put("轉移贈送優惠","Plan_242");
        resourceNames.put("聽奧儲值卡100元","Plan_243");
        resourceNames.put("聽奧儲值卡200元","Plan_244");
        resourceNames.put("計量+語音型(3.2GB+100)","Plan_245");
        resourceNames.put("計量+語音型(1.5GB+100)","Plan_246");
        resourceNames.put("計量+語音型(100MB+50)","Plan_247");
        resourceNames.put("計日3日","Plan_248");
        resourceNames.put("計時72小時加贈24小時","Plan_249");
        resourceNames.put("計日7日試用","Plan_250");
        resourceNames.put("4G計日30日699型","Plan_251");
        resourceNames.put("4G計日30日999型","Plan_252");
    }

    /**
     * Returns the resource name stored for key, or null when there is no entry. A null key also
     * yields null, because HashMap accepts null in get and no null key is ever stored. Surrounding
     * whitespace is not trimmed, so padded text misses.
     */
    public static String getResourceName(String key) {
        return (String) resourceNames.get(key);
    }

    /**
     * Turns a key into a string resource id in two steps: getResourceName finds the name, then
     * Resources.getIdentifier resolves that name among resources of type string. The result is 0
     * both when the key has no map entry and when no resource of that name exists, so callers
     * cannot tell those cases apart from the result alone.
     */
    public static int getResourceId(String key, Context context) {
        // The context is only touched inside this branch, so an unmapped key returns 0 even when
        // context is null.
        if (getResourceName(key) != null) {
            // The package argument is a fixed literal rather than the context's own package name,
            // so the named resource must exist under that package. The name is read from the map a
            // second time here rather than reused from the test above.
            return context.getResources().getIdentifier(getResourceName(key), "string", "com.galvonex.prepaidcard");
        }
        // Zero is also the value getIdentifier returns for a missing resource, so callers see one
        // sentinel for every kind of miss.
        return 0;
    }

    /**
     * Worked example: for "修改成功", getResourceName gives "All_ChangedSuccess", getResourceId
     * resolves that name to its string id, and the localized text is returned. For text with no
     * entry, or with an entry whose resource is absent, the id is 0 and the input is returned as
     * given, so a null key returns null.
     */
    public static String resolveMessage(String key,Context context) {
        // getResourceId runs twice, once for the test and once for getString. Each run repeats the
        // map reads and the getIdentifier call, so a mapped key costs two identifier lookups per
        // call.
        return(getResourceId(key,context) != 0) ? context.getResources().getString(getResourceId(key,context)):key;
    }
}
