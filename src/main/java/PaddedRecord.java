/**
 * Formats a record as 16 characters: the trimmed name, then the score's decimal digits, each cut
 * or space-padded to 8 characters. Casting chars to bytes keeps only their low 8 bits.
 */
class PaddedRecord
{
	String name;
	int score;
	
	public final String toString()
	{
		int i = 0;

		byte data1[] = new byte[8], data2[] = new byte[8];

		String name2 = name.trim();
		String value2 = Integer.toString(score);

		for(; i < data1.length && i < name2.length(); i++)
		{
			data1[i] = (byte)name2.charAt(i);
		}
		if (i < data1.length)
		{
			for(; i < data1.length; i++)
			{
				data1[i] = (byte)32;
			}
		}
		for(i = 0; i < data2.length && i < value2.length(); i++)
		{
			data2[i] = (byte)value2.charAt(i);
		}
		if (i < data2.length)
		{
			for(; i < data2.length; i++)
			{
				data2[i] = (byte)32;
			}
		}

		return new String(data1) + new String(data2);
	}
}
