package com.mitebex.foundation.component.communication.jms.sink;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * This implementation of the MethodMatcher looks up
 * methods in a fixed mapping of parameter class types
 * to methods.
 * </p>
 */
public class StaticMethodMatcher
  implements MethodMatcher
{
   // Message texts are stored encoded and decoded on class load
   private static final String[] MESSAGES = { decode(""), decode(""), decode("") };

   private Map<Class<? extends Object>, Method> methodMap =
      new ConcurrentHashMap<Class<? extends Object>, Method>();


    /**
     * <p>
     * Creates a new instance of StaticMethodMatcher
     * using the Map passed in as the parameter.
     * </p>
     *
     * @param  map                            Mapping of parameter class types to methods
     */
	public StaticMethodMatcher(Map<Class<? extends Object>, Method> map)
	{
        if(map == null)
        {
            throw new FoundationNullArgumentException(MESSAGES[0]);
        }

        for(Class<? extends Object> parameterType : map.keySet())
        {
            getMethodMap().put(parameterType, map.get(parameterType));
        }
	}


	/**
	 * <p>
	 * This implements the getMethods method from the
     * MethodMatcher interface.
	 * </p>
	 *
	 * @param  targetType                     Type of target that will be called
	 * @param  parameterType                  Class type that will be processed
	 *
     * @return  All methods that match these parameters (0 or 1)
	 *
     * @throws  FoundationNullArgumentException If any of the parameters are null.
	 */
    @Override
    public Method[] getMethods(Class<? extends Object> targetType,
                               Class<? extends Object> parameterType)
	{
        if(targetType == null)
        {
            throw new FoundationNullArgumentException(MESSAGES[2]);
        }

        if(parameterType == null)
        {
            throw new FoundationNullArgumentException(MESSAGES[1]);
        }

		Method method = getMethodMap().get(parameterType);

		if(method != null)
		{
            return new Method[] {method};
		}
		else
		{
            return new Method[0];
		}
	}

    private Map<Class<? extends Object>, Method> getMethodMap()
    {
        assert methodMap != null;
        return methodMap;
    }


    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
