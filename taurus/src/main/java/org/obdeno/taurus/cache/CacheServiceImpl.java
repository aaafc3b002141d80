/*
 * Implements CacheService on a TaurusJedisCluster, turning each instanceName and id into one key
 * through Cache.getCacheKey. Strings are written and read as Redis text values. Every other value
 * goes through objToData (byte arrays raw, anything else Java-serialized) and is stored under the
 * UTF-8 bytes of the same key. The loading getters read first; on a miss they call the supplied
 * Callable and pass its result to set. The hash methods build the hash key from k and field in the
 * same way.
 */
package org.obdeno.taurus.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.obdeno.taurus.aop.interceptor.Statistic;
import org.obdeno.taurus.common.log.LogHelper;
import org.springframework.beans.factory.annotation.Autowired;

@Statistic
public class CacheServiceImpl implements CacheService
{
    protected final LogHelper logger = LogHelper.getLogger(getClass());

    /**
     * Charset for key bytes in the binary commands, so string and byte calls on the same key text
     * reach the same Redis key.
     */
    private static String             encoding = "UTF-8";

    @Autowired
    private TaurusJedisCluster      taurusJedisCluster;

    @Override
    public String getString(String instanceName, String id)
    {
        String key = Cache.getCacheKey(instanceName, id);
        return taurusJedisCluster.get(key);
    }

    @Override
    public String getString(String instanceName, String id, Callable<String> callable, int expireTime)
    {
        // Only a null read counts as a miss, so a stored empty string is returned without calling
        // the loader.
        String val = getString(instanceName, id);
        try
        {
            if (val == null)
            {
                val = callable.call();
                set(instanceName, id, val, expireTime);
            }
            return val;
        }
        catch (Exception ex)
        {
            // Any exception from the loader or from set is rethrown wrapped in a RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public byte[] getData(String instanceName, String id, Callable<byte[]> callable, int expireTime)
    {
        byte[] val = getData(instanceName, id);
        try
        {
            if (val == null)
            {
                val = callable.call();
                set(instanceName, id, val, expireTime);
            }
            return val;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public byte[] getData(String instanceName, String id)
    {
        try
        {
            String key = Cache.getCacheKey(instanceName, id);
            // getBytes with a charset name declares UnsupportedEncodingException, which is an
            // IOException, hence the catch below.
            byte[] dataKey = key.getBytes(encoding);
            return taurusJedisCluster.get(dataKey);
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public <T> T getObject(Class<T> cls, String instanceName, String id, Callable<T> callable, int expireTime)
    {
        // For String.class or byte[].class this reaches getString or getData, so the read matches
        // how set stored the value.
        T val = getObject(cls, instanceName, id);
        try
        {
            if (val == null)
            {
                val = callable.call();
                set(instanceName, id, val, expireTime);
            }
            return val;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Expects a value written through objToData; String and byte[] are read back the way set
     * stores them, as text and as raw bytes. The cast is unchecked, so a type mismatch surfaces as
     * ClassCastException in the caller.
     */
    @Override
    public <T> T getObject(Class<T> cls, String instanceName, String id)
    {
        if (cls == String.class)
        {
            return (T) getString(instanceName, id);
        }
        if (cls == byte[].class)
        {
            return (T) getData(instanceName, id);
        }
        try
        {
            String key = Cache.getCacheKey(instanceName, id);
            byte[] dataKey = key.getBytes(encoding);
            byte[] data = taurusJedisCluster.get(dataKey);
            return (T) dataToObj(data);
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * A byte array passes through unchanged, so getData reads it back raw. Any other value must be
     * Serializable, or writeObject throws NotSerializableException, an IOException.
     */
    public byte[] objToData(Object obj) throws IOException
    {
        if (obj instanceof byte[])
        {
            return (byte[]) obj;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(obj);
        return baos.toByteArray();
    }

    /**
     * Reverses objToData for serialized objects; a missing key arrives as null data and yields
     * null, which getObject callers treat as a miss.
     */
    public Object dataToObj(byte[] data) throws IOException, ClassNotFoundException
    {
        if (data == null)
        {
            return null;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ObjectInputStream bis = new ObjectInputStream(bais);
        Object obj = bis.readObject();
        bis.close();
        bais.close();

        return obj;
    }

    @Override
    public void set(String instanceName, String id, Object obj, int expireTime)
    {
        // Null values are not stored, so a loader that returns null is called again on every later
        // read.
        if (obj == null)
        {
            return;
        }

        String key = Cache.getCacheKey(instanceName, id);
        try
        {
            // Strings use the text command so getString can read them back. This is why getObject
            // dispatches on String.class before trying to deserialize.
            if (obj instanceof String)
            {
                taurusJedisCluster.setex(key, expireTime, (String) obj);
            }
            else
            {
                byte[] byteKey = key.getBytes(encoding);
                byte[] data = objToData(obj);
                taurusJedisCluster.setex(byteKey, expireTime, data);
            }
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public void del(String instanceName, String id)
    {
        String key = Cache.getCacheKey(instanceName, id);
        taurusJedisCluster.del(key);

        logger.getBuilder().tag("type", "redis").tag("action", "delete").tag("key", key).info("");
    }

    @Override
    public void delKeys(String instanceName, String likeKey)
    {
        // The combined key is passed to KEYS as a pattern, so glob characters in likeKey match
        // many keys. For example, ("user", "*") deletes every key matching "user:*", one DEL per
        // match, across the nodes the cluster scan reaches.
        String key = Cache.getCacheKey(instanceName, likeKey);
        Set<String> keys = taurusJedisCluster.keys(key);
        for(String tkey : keys) {
        	taurusJedisCluster.del(tkey);
        }
        
    }
    
    
    @Override
    public void publish(String channel, String msg)
    {
    	taurusJedisCluster.publish(channel, msg);
    }

    @Override
    public long countSubKeys(String instanceName, String id)
    {
    	// Uses the same pattern matching as delKeys, so the count covers only keys found on nodes
    	// not currently marked down.
    	Set<String> set = taurusJedisCluster.keys(Cache.getCacheKey(instanceName, id));
    	if(set == null) {
    		return 0L;
    	}
    	else {
    		return set.size();
    	}
    }
    
    public void hset(String k, String field, String field_k, String value){
    	String id = Cache.getCacheKey(k, field);
    	taurusJedisCluster.hset(id, field_k, value);
    }
    
    public String hget(String k, String field, String k_k){
    	String id = Cache.getCacheKey(k, field);
    	return taurusJedisCluster.hget(id, k_k);
    }

    public List<String> mhget(String k, String field, List<String> keys){
    	String id = Cache.getCacheKey(k, field);
    	// hmget answers in field order with null for missing fields. Nulls are dropped, so fields
    	// [a, b, c] with b missing give [va, vc], and positions no longer line up with the
    	// requested fields.
    	List<String> values = taurusJedisCluster.hmget(id, keys.toArray(new String[0]));
    	List<String> result = new ArrayList<String>();
    	for(String val : values){
    		if(val != null){
    			result.add(val);
    		}
    	}
    	return result;
    }

    
    public void hdel(String k, String field, List<String> key) {
    	String id = Cache.getCacheKey(k, field);
    	taurusJedisCluster.hdel(id, key.toArray(new String[0]));
    }
    
    public void hmset(String k, String field, Map<String, String> map){
    	String id = Cache.getCacheKey(k, field);
    	taurusJedisCluster.hmset(id, map);
    }

	@Override
	public void expire(String k, String field, Integer seconds) {
		String key = Cache.getCacheKey(k, field);
		// Null or negative seconds become 0, which Redis treats as expiring the key at once.
		if(seconds==null)
			seconds = 0;
		if(seconds<0){
			seconds = 0;
		}
		taurusJedisCluster.expire(key, seconds);
	}

	@Override
	public Map<String, String> hgetAll(String k, String field) {
		String key = Cache.getCacheKey(k, field);
		return taurusJedisCluster.hgetAll(key);
	}

}
