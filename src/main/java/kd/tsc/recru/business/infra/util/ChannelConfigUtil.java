/*
 * Supplies the dropdown items and display text for recruitment channel settings: codes "1" and "2"
 * for channel types, and "A", "B" and "C" for channel uses. Each combo item and its matching
 * getter load the same resource key, so item labels agree with the text produced by getByKey.
 * getByKey turns a stored comma-separated code list into a semicolon-joined display string. One
 * lazily created shared instance serves all callers.
 */
package kd.tsc.recru.business.infra.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 *渠道配置工具类
 */
public class ChannelConfigUtil{

    /**
     * volatile makes the instance written inside the lock visible to threads that read it in the
     * unlocked first check.
     */
    private static volatile ChannelConfigUtil instance = null;

    private ChannelConfigUtil(){}

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two racing threads from each creating an instance.
     */
    public static ChannelConfigUtil getInstance(){
        if(instance == null){
            synchronized(ChannelConfigUtil.class){
                if(instance == null){
                    instance = new ChannelConfigUtil();
                }
            }
        }
        return instance;
    }

    public ComboItem innerComboItem(){
        return new ComboItem(
                new LocaleString(ResManager.loadKDString("内部招聘","ChannelConfigUtil_0","tsc-recru-business")),"1");
    }

    public ComboItem extComboItem(){
        return new ComboItem(
                new LocaleString(ResManager.loadKDString("社会招聘","ChannelConfigUtil_1","tsc-recru-business")),"2");
    }

    public ComboItem utilityComboItemA(){
        return new ComboItem(
                new LocaleString(ResManager.loadKDString("发布广告并收取简历","ChannelConfigUtil_2","tsc-recru-business")),"A");
    }
    public ComboItem utilityComboItemB(){
        return new ComboItem(
                new LocaleString(ResManager.loadKDString("搜索并下载简历","ChannelConfigUtil_3","tsc-recru-business")),"B");
    }

    public ComboItem utilityComboItemC(){
        return new ComboItem(
                new LocaleString(ResManager.loadKDString("匹配简历","ChannelConfigUtil_4","tsc-recru-business")),"C");
    }

    /**
     * Splits on commas, drops blank parts, maps each known code to its label and joins the labels
     * with ";" in input order. Unknown codes and untrimmed parts such as " A" produce nothing, and
     * duplicates are kept. Example: "1,A,,X" gives getInner() + ";" + getUtilityA(). A null
     * inputKey throws NullPointerException.
     */
    public String getByKey(String inputKey){

        String[] parts = inputKey.split(",");
        List<String> list = new ArrayList<>();
        Arrays.stream(parts).filter(HRStringUtils::isNotBlank).forEach(input->{
            switch (input){
                case "A":
                    list.add(getUtilityA());
                    break;
                case "B":
                    list.add(getUtilityB());
                    break;
                case "C":
                    list.add(getUtilityC());
                    break;
                case "1":
                    list.add(getInner());
                    break;
                case "2":
                    list.add(getExt());
                    break;
            }
        });
        return String.join(";",list);
    }

    public String getUtilityA(){
        return ResManager.loadKDString("发布广告并收取简历","ChannelConfigUtil_2","tsc-recru-business");
    }

    public String getUtilityB(){
        return ResManager.loadKDString("搜索并下载简历","ChannelConfigUtil_3","tsc-recru-business");
    }

    public String getUtilityC(){
        return ResManager.loadKDString("匹配简历","ChannelConfigUtil_4","tsc-recru-business");
    }

    public String getInner(){
        return ResManager.loadKDString("内部招聘","ChannelConfigUtil_0","tsc-recru-business");
    }

    public String getExt(){
        return ResManager.loadKDString("社会招聘","ChannelConfigUtil_1","tsc-recru-business");
    }

    /**
     * Labels for the two talent pools; no combo item and no code in getByKey maps to them.
     */
    public String getOuterKnowledge() {
        return ResManager.loadKDString("金蝶云星瀚外部人才库", "ChannelConfigUtil_5", "tsc-recru-business");
    }

    public String getInnerKnowledge() {
        return ResManager.loadKDString("金蝶云星瀚员工人才库", "ChannelConfigUtil_6", "tsc-recru-business");
    }

}
