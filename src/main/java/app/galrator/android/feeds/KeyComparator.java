/*
 * Orders chapters, parsed feed items, transcript links, transcript cues, pairs and skips with one
 * Comparator class, where classId picks the key. Each case casts both arguments to the type it
 * expects and compares the keys with compareValues. A list whose elements don't match the chosen
 * id fails with a ClassCastException.
 */
package app.galrator.android.feeds;

import app.galrator.android.model.Chapter;
import app.galrator.android.model.TranscriptLink;
import app.galrator.android.play.Skip;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.text.HexFormatKt;
import kotlin.text.Regex;

public final class KeyComparator implements Comparator {
    public final int classId;

    public KeyComparator(int classId) {
        this.classId = classId;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.classId) {
            case 0:
                return HexFormatKt.compareValues(Double.valueOf(((Chapter) left).start), Double.valueOf(((Chapter) right).start));
            case 1:
                return HexFormatKt.compareValues(Double.valueOf(((Chapter) left).start), Double.valueOf(((Chapter) right).start));
            case 2:
                // Latest pubDate first; a missing date counts as 0.
                Long rightPubDate = ((ParsedItem) right).pubDate;
                long rightDate = rightPubDate != null ? rightPubDate.longValue() : 0L;
                Long leftPubDate = ((ParsedItem) left).pubDate;
                // Right's date is passed first, so a left date of 100 and a right date of 200 give
                // a positive result, and the 200 item sorts ahead.
                return HexFormatKt.compareValues(Long.valueOf(rightDate), Long.valueOf(leftPubDate != null ? leftPubDate.longValue() : 0L));
            case 3:
                Regex regex = PublishedTranscript.voice;
                // Links are ordered by the rank PublishedTranscript gives their type, lower rank
                // first; equal ranks compare as 0.
                return HexFormatKt.compareValues(Integer.valueOf(PublishedTranscript.rank(((TranscriptLink) left).type)), Integer.valueOf(PublishedTranscript.rank(((TranscriptLink) right).type)));
            case 4:
                return HexFormatKt.compareValues(Double.valueOf(((PublishedTranscript$Cue) left).start), Double.valueOf(((PublishedTranscript$Cue) right).start));
            case 5:
                // Pairs are ordered by their first component as a Double, and compareValues puts a
                // null before any value.
                return HexFormatKt.compareValues((Double) ((Pair) left).first, (Double) ((Pair) right).first);
            case 6:
                return HexFormatKt.compareValues(Double.valueOf(((Skip) left).start), Double.valueOf(((Skip) right).start));
            default:
                return HexFormatKt.compareValues(Double.valueOf(((Skip) left).start), Double.valueOf(((Skip) right).start));
        }
    }
}
