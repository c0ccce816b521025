/*
 * Finds a street-directory page and grid square for a UTM position inside one of several fixed
 * city rectangles, each matched by zone number, zone letter and strict easting/northing bounds.
 * The constructor does all the work. For the first rectangle that matches, it measures metres
 * south of the top edge and east of the left edge and cuts them into 250 m cells. It then turns
 * the cell indices into a row from 1 to 16, a column letter and a page number. The other methods
 * only read or format those results.
 */
package com.brivero.pocketfire.location;

public class PF_UBD
{
    /**
     * Stays null when no rectangle matched or the input was null, and the numeric fields then keep
     * their zero defaults; both formatted references check it first.
     */
    private String mapName      =   null;
    private int rowNumber       =   0;
    private char colLetter      =   0;
    private int pageNumber      =   0;

    public PF_UBD(PF_UTM utm)
    {
        if(utm == null)
        {
            return;
        }

        final String leftColumns = "ABCDEFGHJKLMNPQ?";

        if( (utm.getZoneNumber() == 56)&&(utm.getZoneLetter() == 'H')
        && (utm.getNorthing()<6285000)&&(utm.getNorthing()>6225000)
        && (utm.getEasting()<352000)&&(utm.getEasting()>277000))
        {
            mapName = "Sydney";

            // Example: northing 6280000 and easting 280000 give y=5000 and x=3000. Integer
            // division gives i=5190/250=20 and j=2950/250=11, so the row is 20%16+1=5, the column
            // is 'M' and the page is 0+61+1*20=81.
            int y=6285000-utm.getNorthing();
            int x=utm.getEasting()-277000;

            int i=(int)Math.ceil((y+190)/250);
            int j=(int)Math.floor((x-50)/250);

            rowNumber = (i%16)+1;
            colLetter = leftColumns.charAt(j%15);
            // A page holds 16 rows by 15 columns, so page numbers step by 1 going across and by 20
            // for each band of 16 rows going down.
            pageNumber = (int) Math.floor(j/15)+61+(int)Math.floor(i/16)*20;
        }

        else if( (utm.getZoneNumber() == 55)&&(utm.getZoneLetter() == 'H')
                && (utm.getNorthing()<6114000)&&(utm.getNorthing()>6066000)
                && (utm.getEasting()<707000)&&(utm.getEasting()>677000))
        {
            mapName = "Canberra";

            int y=6114000-utm.getNorthing();
            int x=utm.getEasting()-677000;

            int i=(int)Math.ceil((y+190)/250);
            // Same scheme, but with a +50 m column shift, pages starting at 5 and 10 pages per
            // band of rows.
            int j=(int)Math.floor((x+50)/250);

            rowNumber = (i%16)+1;
            colLetter = leftColumns.charAt(j%15);
            pageNumber = (int) Math.floor(j/15)+5+(int)Math.floor(i/16)*10;
        }
        else if( (utm.getZoneNumber() == 50)&&(utm.getZoneLetter() == 'H')
                && (utm.getNorthing()<6511000)&&(utm.getNorthing()>6427000)
                && (utm.getEasting()<416000)&&(utm.getEasting()>378500)
                )
        {
            mapName = "Perth";
            int y=6511000-utm.getNorthing();
            int x=utm.getEasting()-378500;

            // Dividing by 250.0 keeps the fraction, so ceil rounds up. For example, y=11000 gives
            // 10900/250.0=43.6, so i=44, row 13 and row band 44/16=2.
            int i=(int)Math.ceil((y-100)/250.0);
            // In the first 135 m east of the edge the floor would be -1; Math.max clamps that to
            // column 0, so charAt never gets a negative index.
            int j=Math.max(0,(int)Math.floor((x-135)/250.0));

            rowNumber = (i%16)+1;
            colLetter = leftColumns.charAt(j%15);
            pageNumber = (int) Math.floor(j/15)+45+(int)Math.floor(i/16)*20;
        }
        else if( (utm.getZoneNumber() == 54)&&(utm.getZoneLetter() == 'H'))
        {
            if( (utm.getNorthing()<6171000)&&(utm.getNorthing()>6151000)
                    && (utm.getEasting()<298000)&&(utm.getEasting()>268000)
                    )
            {
                mapName = "Adelaide";
                int y=6171000-utm.getNorthing();
                int x=utm.getEasting()-268000;

                int i=(int)Math.ceil((y-70)/250.0);
                int j=Math.max(0,(int)Math.floor((x-100)/250.0));

                rowNumber = (i%16)+1;
                colLetter = leftColumns.charAt(j%15);
                pageNumber = (int) Math.floor(j/15)+17+(int)Math.floor(i/16)*10;
            }

            else if( (utm.getNorthing()<6151000)&&(utm.getNorthing()>6115000)
                    && (utm.getEasting()<313000)&&(utm.getEasting()>268000)
                    )
            {
                mapName = "Adelaide";
                int y=6151000-utm.getNorthing();
                int x=utm.getEasting()-268000;

                int i=(int)Math.ceil((y-70)/250.0);
                int j=Math.max(0,(int)Math.floor((x-100)/250.0));

                rowNumber = (i%16)+1;
                colLetter = leftColumns.charAt(j%15);
                // This lower Adelaide block measures from its own top edge, numbers pages from 67
                // and uses 12 pages per band of rows.
                pageNumber = (int) Math.floor(j/15)+67+(int)Math.floor(i/16)*12;
            }
        }
    }

    public boolean mapAvailable()
    {
        return mapName != null;
    }

    public int getRowNumber()
    {
        return rowNumber;
    }

    /**
     * Returns the letter's character code widened to int, or 0 when no map matched.
     */
    public int getColLetter()
    {
        return colLetter;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public String getMapName()
    {
        return mapName;
    }

    public String getMapReference()
    {
        if(this.mapAvailable())
        {
            // For the Sydney example above this gives "Sydney, Map 81, M5".
            return String.format("%s, Map %d, %c%d",mapName,pageNumber,colLetter,rowNumber);
        }
        else
        {
            return "";
        }
    }

    public String getLongReference()
    {
        if(this.mapAvailable())
        {
            // Same parts as getMapReference, with the name on one line and the page and square on
            // the next.
            return String.format("%s UBD\nMap %d, %c%d", mapName,pageNumber,colLetter,rowNumber);
        }
        else
        {
            return "";
        }
    }
}
