/*
 * Value key made of a face corner's vertex, normal and texture coordinate indices; equals compares
 * all three and hashCode mixes all three, so equal triples hash alike and it can key a hash-based
 * collection.
 */
package calc;

public class FaceKey
{
    public int vertex;
    public int normal;
    public int texCoord;

    public FaceKey(int v, int n, int t)
    {
        vertex = v;
        normal = n;
        texCoord = t;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o instanceof FaceKey)
        {
            if(((FaceKey)o).vertex != this.vertex || ((FaceKey)o).normal != this.normal || ((FaceKey)o).texCoord != this.texCoord)
                return false;
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Treats the indices as base-16000 digits, e.g. (1,2,3) gives (16000+2)*16000+3; distinct
        // triples can still share a hash, which equals then tells apart.
        return (vertex * 16000 + normal) * 16000 + texCoord;
    }
}
