/*
 * Wraps a named query parameter together with its value so it can stand inside a generated HQL
 * string. When an expression tree is rendered, apply registers the parameter with the shared
 * QualeNoBuildContext and emits a ':name' placeholder instead of the value itself. Each nested
 * subclass fixes the Java type of the value and implements setParameterToQuery with one matching
 * typed setter of a Hibernate Query. Because both steps use the same name, the placeholder in the
 * text and the value bound to the Query stay linked.
 */
package qualeno.expression;

import qualeno.QualeNoBuildContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

import org.hibernate.Query;

/**
 * T is the Java type of the bound value; each subclass chooses it together with the Query setter
 * that accepts it.
 */
public abstract class BindParam<T> implements Expression {

	private final T value;
	/**
	 * Used both in the rendered placeholder and as the key passed to the Query setter, so the two
	 * always match.
	 */
	private final String paramName;


	/**
	 * Neither argument is checked; a null name renders as the placeholder ':null'.
	 */
	public BindParam(String paramName, T value) {
		this.value = value;
		this.paramName = paramName;
	}

	public String getParamName() {
		return paramName;
	}

	public T getValue() {
		return value;
	}


	/**
	 * Uses Query.setParameter, which lets Hibernate infer the type from the value's class instead
	 * of fixing it as the other subclasses do.
	 */
	public static class ObjectBind extends BindParam<Object> {
		public ObjectBind(String paramName, Object value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setParameter(getParamName(), getValue());
		}
	}

	public static class BigDecimalBind extends BindParam<BigDecimal> {
		public BigDecimalBind(String paramName, BigDecimal value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setBigDecimal(getParamName(), getValue());
		}
	}

	public static class BigIntegerBind extends BindParam<BigInteger> {
		public BigIntegerBind(String paramName, BigInteger value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setBigInteger(getParamName(), getValue());
		}
	}

	public static class BinaryBind extends BindParam<byte[]> {
		public BinaryBind(String paramName, byte[] value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setBinary(getParamName(), getValue());
		}
	}

	public static class BooleanBind extends BindParam<Boolean> {
		public BooleanBind(String paramName, Boolean value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			// setBoolean takes a primitive, so a null value fails when getValue() is unboxed; the
			// same holds for the byte, character, double, float, integer, long and short binds.
			q.setBoolean(getParamName(), getValue());
		}
	}

	public static class ByteBind extends BindParam<Byte> {
		public ByteBind(String paramName, Byte value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setByte(getParamName(), getValue());
		}
	}

	public static class CalendarBind extends BindParam<Calendar> {
		public CalendarBind(String paramName, Calendar value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			// Binds the Calendar with its date and time, whereas CalendarDateBind below binds only
			// its date part.
			q.setCalendar(getParamName(), getValue());
		}
	}

	public static class CalendarDateBind extends BindParam<Calendar> {
		public CalendarDateBind(String paramName, Calendar value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setCalendarDate(getParamName(), getValue());
		}
	}

	public static class CharacterBind extends BindParam<Character> {
		public CharacterBind(String paramName, Character value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setCharacter(getParamName(), getValue());
		}
	}

	public static class DateBind extends BindParam<Date> {
		public DateBind(String paramName, Date value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			// setDate binds only the date part; TimeBind and TimestampBind bind the same Date type
			// as a time of day and as a full timestamp.
			q.setDate(getParamName(), getValue());
		}
	}

	public static class DoubleBind extends BindParam<Double> {
		public DoubleBind(String paramName, Double value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setDouble(getParamName(), getValue());
		}
	}

	public static class FloatBind extends BindParam<Float> {
		public FloatBind(String paramName, Float value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setFloat(getParamName(), getValue());
		}
	}

	public static class IntegerBind extends BindParam<Integer> {
		public IntegerBind(String paramName, Integer value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setInteger(getParamName(), getValue());
		}
	}

	public static class LongBind extends BindParam<Long> {
		public LongBind(String paramName, Long value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setLong(getParamName(), getValue());
		}
	}

	public static class ShortBind extends BindParam<Short> {
		public ShortBind(String paramName, Short value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setShort(getParamName(), getValue());
		}
	}

	public static class SerializableBind extends BindParam<Serializable> {
		public SerializableBind(String paramName, Serializable value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setSerializable(getParamName(), getValue());
		}
	}

	public static class StringBind extends BindParam<String> {
		public StringBind(String paramName, String value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setString(getParamName(), getValue());
		}
	}

	public static class TextBind extends BindParam<String> {
		public TextBind(String paramName, String value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			// setText binds with Hibernate's text type, meant for long strings, whereas StringBind
			// uses the plain string type.
			q.setText(getParamName(), getValue());
		}
	}

	public static class TimeBind extends BindParam<Date> {
		public TimeBind(String paramName, Date value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setTime(getParamName(), getValue());
		}
	}

	public static class TimestampBind extends BindParam<Date> {
		public TimestampBind(String paramName, Date value) {
			super(paramName, value);
		}

		@Override
		public void setParameterToQuery(Query q) {
			q.setTimestamp(getParamName(), getValue());
		}
	}

	/**
	 * Implementations bind getValue() under getParamName() through exactly one typed setter of q.
	 */
	public abstract void setParameterToQuery(Query q);

	@Override
	public String apply(QualeNoBuildContext qualeNoBuildContext) {

		// Each call registers this instance again, even when the same expression is rendered more
		// than once.
		qualeNoBuildContext.addBindParam(this);

		// Example: a bind named 'age' renders as ':age', Hibernate's named-parameter syntax, so
		// the value never appears in the HQL text.
		return ":" + paramName;
	}


}
