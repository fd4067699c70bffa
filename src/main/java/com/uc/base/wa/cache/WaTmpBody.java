/*
 * Collects temporary statistic values in five lazily created maps, one for each kind of
 * aggregation. LAST keeps the newest string, AVG keeps a weighted mean with its sample count, SUM
 * adds values, and MAX and MIN keep the extreme value. The static merge helpers take a target plus
 * either one key and value or a whole map. The map versions loop over the entries and hand each
 * one to the single-key version. mergeFrom runs one helper per kind to fold another body into this
 * one. Getters create an empty map on first use, while the isXInited checks only test presence.
 */
package com.uc.base.wa.cache;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class WaTmpBody
{
    //存储LAST类型value
    private HashMap<String, String> mLastBody;
    //存储AVG类型value
    private HashMap<String, AvgStruct> mAvgBody;
    //存储SUM类型value
    private HashMap<String, Long> mSumBody;
    //存储MAX类型value
    private HashMap<String, Long> mMaxBody;
    //存储MIN类型value
    private HashMap<String, Long> mMinBody;

    public WaTmpBody()
    {
    }
    public void mergeFrom(WaTmpBody tmpBody)
    {
        // Reading the source through its getters creates empty maps in tmpBody for any kind it
        // lacked, so the source is changed as a side effect; a null tmpBody throws
        // NullPointerException before anything is merged.
        mergeLast(this, tmpBody.getLastBody());
        mergeAvgStruct(this, tmpBody.getAvgBody());
        mergeSum(this, tmpBody.getSumBody());
        mergeMax(this, tmpBody.getMaxBody());
        mergeMin(this, tmpBody.getMinBody());
    }

    @Override
    public String toString()
    {
        // Null maps print as {} without being created, so logging does not change the isXInited
        // results; the output reads like last{k=v}; avg{...}; sum{...}; max{...}; min{...};.
        StringBuilder builder = new StringBuilder();
        builder.append("last");
        String lastStr = mLastBody == null ? "{}" : mLastBody.toString();
        builder.append(lastStr);
        builder.append(";");
        builder.append(" avg");
        String avgStr = mAvgBody == null ? "{}" : mAvgBody.toString();
        builder.append(avgStr);
        builder.append(";");
        builder.append(" sum");
        String sumStr = mSumBody == null ? "{}" : mSumBody.toString();
        builder.append(sumStr);
        builder.append(";");
        builder.append(" max");
        String maxStr = mMaxBody == null ? "{}" : mMaxBody.toString();
        builder.append(maxStr);
        builder.append(";");
        builder.append(" min");
        String minStr = mMinBody == null ? "{}" : mMinBody.toString();
        builder.append(minStr);
        builder.append(";");
        return builder.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    //Merge操作
    ///////////////////////////////////////////////////////////////////////////
    //写入单个LAST值。
    public static void mergeLast(WaTmpBody target, String key, String value)
    {
        if (target == null || key == null || value == null)
        {
            return;
        }

        HashMap<String, String> hash = target.getLastBody();
        // A repeated key is overwritten, so the most recent write wins.
        hash.put(key, value);
    }

    //批量写入LAST值。
    public static void mergeLast(WaTmpBody target, HashMap<String, String> src)
    {
        if (target == null || src == null)
        {
            return;
        }

        HashMap<String, String> dst = target.getLastBody();
        // putAll replaces any key already in the target with the source value.
        dst.putAll(src);
    }

    //写入上报的每一个算术平均值。
    public static void mergeAvg(WaTmpBody target, String key, Double value)
    {
        if (target == null || key == null || value == null)
        {
            return;
        }

        //统一转化成 算术平均值结构存储，只直接写入单个算术平均值，N默认为1。
        mergeAvgStruct(target, key, new AvgStruct(value, 1));
    }

    //批量写入算术平均值。
    public static void mergeAvg(WaTmpBody target, HashMap<String, Double> src)
    {
        if (target == null || src == null)
        {
            return;
        }

        //对每一个键，写入其算术平均值。
        Iterator<Entry<String, Double>> iter = src.entrySet().iterator();
        while (iter.hasNext())
        {
            Entry<String, Double> entry = iter.next();
            // A null value in src is skipped by the single-key overload, and the loop goes on with
            // the next entry.
            mergeAvg(target, entry.getKey(), entry.getValue());
        }
    }

    //写入单个算术平均值，内部包含N。
    //若已是AVG值，按照N进行加权相加。
    public static void mergeAvgStruct(WaTmpBody target, String key, AvgStruct value)
    {
        if (target == null || key == null || value == null)
        {
            return;
        }

        //检测AVG值是否已存在，不存在则默认初始化创建。存在则获取
        HashMap<String, AvgStruct> avgStructHash = target.getAvgBody();
        // The target keeps its own AvgStruct per key and only updates it through set, so the
        // incoming AvgStruct object is never stored and later changes to it do not reach the
        // target.
        AvgStruct avgStructValue = avgStructHash.get(key);
        if (avgStructValue == null)//如果不存在，则创建
        {
            avgStructValue = new AvgStruct(0, 0);
            // The empty entry is added before the N check, so a key reported with N of zero or
            // less still appears in the AVG map with N 0.
            avgStructHash.put(key, avgStructValue);
        }

        //上报项N小于等于0，直接返回。
        if (value.getN() <= 0)
        {
            return;
        }

        //如果AVG值N小于等于0，说明为空值，可直接赋值。
        if (avgStructValue.getN() <= 0)
        {
            avgStructValue.set(value.getN(), value.getValue());
            return;
        }

        //若均大于0，则按照长度进行加权平均。先计算新N
        int newN = avgStructValue.getN() + value.getN();
        if (newN <= 1)
        {
            //两个都不为0，则newN不可能小于2。
            Log.e("gzm_WebAnalyse", "", new Throwable());
        }
        else
        {
            // Example: an entry with N 2 and value 10 merged with N 3 and value 20 gives newN 5,
            // weights 0.4 and 0.6, and a new value of 16, the same as averaging all five samples.
            double weight1 = (double) avgStructValue.getN() / newN;
            double weight2 = (double) value.getN() / newN;
            double newValue = weight1 * avgStructValue.getValue() + weight2 * value.getValue();
            avgStructValue.set(newN, newValue);
        }
    }

    //对所有键合并AVG值。
    public static void mergeAvgStruct(WaTmpBody target, HashMap<String, AvgStruct> src)
    {
        if (target == null || src == null)
        {
            return;
        }

        //对每一个键，写入其AVG值。
        Iterator<Entry<String, AvgStruct>> iter = src.entrySet().iterator();
        while (iter.hasNext())
        {
            Entry<String, AvgStruct> entry = iter.next();
            mergeAvgStruct(target, entry.getKey(), entry.getValue());
        }
    }

    public static void mergeSum(WaTmpBody target, String key, Long value)
    {
        if (target == null || key == null || value == null)
        {
            return;
        }

        HashMap<String, Long> sumHash = target.getSumBody();
        Long sumValue = sumHash.get(key);
        if (sumValue == null)
        {
            // The first value for a key is stored as given.
            sumHash.put(key, value);
        }
        else
        {
            // The values are added as long, so a sum beyond Long.MAX_VALUE wraps to a negative
            // number.
            sumHash.put(key, value + sumValue);
        }
    }

    public static void mergeSum(WaTmpBody target, HashMap<String, Long> src)
    {
        if (target == null || src == null)
        {
            return;
        }

        Iterator<Entry<String, Long>> iter = src.entrySet().iterator();
        while (iter.hasNext())
        {
            Entry<String, Long> entry = iter.next();
            // Each entry goes through mergeSum, so keys already present are added to rather than
            // replaced, and null values are skipped.
            mergeSum(target, entry.getKey(), entry.getValue());
        }
    }

    public static void mergeMax(WaTmpBody target, String key, Long value)
    {
        if (target == null || key == null || value == null)
        {
            return;
        }

        HashMap<String, Long> maxHash = target.getMaxBody();
        Long maxValue = maxHash.get(key);
        if (maxValue == null) //max body不包含此key，直接设置
        {
            maxHash.put(key, value);
        }
        else //包含key，比较获取最大值写入
        {
            maxHash.put(key, Math.max(value, maxValue));
        }
    }

    public static void mergeMax(WaTmpBody target, HashMap<String, Long> src)
    {
        if (target == null || src == null)
        {
            return;
        }

        Iterator<Entry<String, Long>> iter = src.entrySet().iterator();
        while (iter.hasNext())
        {
            Entry<String, Long> entry = iter.next();
            // Each entry is compared against any existing maximum instead of overwriting it.
            mergeMax(target, entry.getKey(), entry.getValue());
        }
    }

    public static void mergeMin(WaTmpBody target, String key, Long value)
    {
        if (target == null || key == null || value == null)
        {
            return;
        }

        HashMap<String, Long> minHash = target.getMinBody();
        Long minValue = minHash.get(key);
        if (minValue == null) //min body不包含此key，直接设置
        {
            minHash.put(key, value);
        }
        else //包含key，比较获取最小值写入
        {
            minHash.put(key, Math.min(value, minValue));
        }
    }

    public static void mergeMin(WaTmpBody target, HashMap<String, Long> src)
    {
        if (target == null || src == null)
        {
            return;
        }

        Iterator<Entry<String, Long>> iter = src.entrySet().iterator();
        while (iter.hasNext())
        {
            Entry<String, Long> entry = iter.next();
            // Each entry is compared against any existing minimum; null values are skipped.
            mergeMin(target, entry.getKey(), entry.getValue());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //判断模块中某Body是否存在
    ///////////////////////////////////////////////////////////////////////////
    public boolean isLastBodyInited()
    {
        // Tests presence only; unlike getLastBody it never creates the map, so callers can check
        // for data without side effects.
        return (mLastBody != null);
    }

    public boolean isAvgInited()
    {
        return (mAvgBody != null);
    }

    public boolean isSumInited()
    {
        return (mSumBody != null);
    }

    public boolean isMaxInited()
    {
        return (mMaxBody != null);
    }

    public boolean isMinInited()
    {
        return (mMinBody != null);
    }

    ///////////////////////////////////////////////////////////////////////////
    //获取模块实体，若实体为空，则新建一个。
    ///////////////////////////////////////////////////////////////////////////
    public HashMap<String, String> getLastBody()
    {
        // The returned object is the live map, not a copy, so changes the caller makes go straight
        // into this body.
        if (mLastBody == null)
        {
            mLastBody = new HashMap<String, String>();
        }
        return mLastBody;
    }

    public HashMap<String, AvgStruct> getAvgBody()
    {
        if (mAvgBody == null)
        {
            mAvgBody = new HashMap<String, AvgStruct>();
        }
        return mAvgBody;
    }

    public HashMap<String, Long> getSumBody()
    {
        if (mSumBody == null)
        {
            mSumBody = new HashMap<String, Long>();
        }
        return mSumBody;
    }

    public HashMap<String, Long> getMaxBody()
    {
        if (mMaxBody == null)
        {
            mMaxBody = new HashMap<String, Long>();
        }
        return mMaxBody;
    }

    /**
     * Same lazy pattern as the other getters; mergeMin relies on it never returning null.
     */
    public HashMap<String, Long> getMinBody()
    {
        if (mMinBody == null)
        {
            mMinBody = new HashMap<String, Long>();
        }
        return mMinBody;
    }
}
