class RecordLine
{

	// Punkteliste - Inhalt der Eintraege
	String name;
	int value;

	// Punkteliste - Eintrag als Zeile fester Breite
	public final String toString()
	{
		String a, b;
		byte texta[] = new byte[9];
		byte textb[] = new byte[8];
		a = name.trim();
		b = Integer.toString(value);

		int i = 0;
		while (i < 9 && i < a.length())
		{
			texta[i] = (byte) a.charAt(i);
			i++;
		}
		while (i < 9)
		{
			texta[i] = (byte) ' ';
			i++;
		}
		i = 0;
		while (i < 8 && i < b.length())
		{
			textb[i] = (byte) b.charAt(i);
			i++;
		}
		while (i < 8)
		{
			textb[i] = (byte) ' ';
			i++;
		}
		return new String(texta) + new String(textb);
	}// toString()

};// class RecordLine
