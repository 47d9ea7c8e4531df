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
import kotlin.comparisons.ComparisonsKt;

public final class KeyComparator implements Comparator {
    public final int classId;

    public KeyComparator(int classId) {
        this.classId = classId;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.classId) {
            case 0:
                return ComparisonsKt.compareValues(Double.valueOf(((Chapter) left).getStart()), Double.valueOf(((Chapter) right).getStart()));
            case 1:
                return ComparisonsKt.compareValues(Double.valueOf(((Chapter) left).getStart()), Double.valueOf(((Chapter) right).getStart()));
            case 2:
                // Latest pubDate first; a missing date counts as 0.
                Long rightPubDate = ((ParsedItem) right).getPubDate();
                long rightDate = rightPubDate != null ? rightPubDate.longValue() : 0L;
                Long leftPubDate = ((ParsedItem) left).getPubDate();
                // Right's date is passed first, so a left date of 100 and a right date of 200 give
                // a positive result, and the 200 item sorts ahead.
                return ComparisonsKt.compareValues(Long.valueOf(rightDate), Long.valueOf(leftPubDate != null ? leftPubDate.longValue() : 0L));
            case 3:
                // Links are ordered by the rank PublishedTranscript gives their type, lower rank
                // first; equal ranks compare as 0.
                return ComparisonsKt.compareValues(Integer.valueOf(PublishedTranscript.INSTANCE.rank(((TranscriptLink) left).getType())), Integer.valueOf(PublishedTranscript.INSTANCE.rank(((TranscriptLink) right).getType())));
            case 4:
                return ComparisonsKt.compareValues(Double.valueOf(((PublishedTranscript.Cue) left).getStart()), Double.valueOf(((PublishedTranscript.Cue) right).getStart()));
            case 5:
                // Pairs are ordered by their first component as a Double, and compareValues puts a
                // null before any value.
                return ComparisonsKt.compareValues((Double) ((Pair) left).getFirst(), (Double) ((Pair) right).getFirst());
            case 6:
                return ComparisonsKt.compareValues(Double.valueOf(((Skip) left).getStart()), Double.valueOf(((Skip) right).getStart()));
            default:
                return ComparisonsKt.compareValues(Double.valueOf(((Skip) left).getStart()), Double.valueOf(((Skip) right).getStart()));
        }
    }
}
